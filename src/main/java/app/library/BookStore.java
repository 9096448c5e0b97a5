/*
 * Stores downloaded books as rows of the EDotBook table in the database opened by DatabaseHelper.
 * Each row is keyed by a composite id: the book id alone, or the book id and a type joined with
 * ";". deleteBook, insertBook and hasBook build that key the same way, so they address the same
 * row. getAllBooks reads every row and splits the key back apart. insertBook, getAllBooks and
 * hasBook call releaseMemory on the shared connection when they finish.
 */
package app.library;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sqlite.database.sqlite.SQLiteDatabase;
import database.DatabaseHelper;

import app.download.Book;

public class BookStore {	
	/**
	 * Table name shared by every query in this class.
	 */
	public static final String BOOK_TABLE = "EDotBook";
	/**
	 * Opened once per instance in the constructor and used by every method, so an instance must
	 * not outlive the database it opened.
	 */
	public final SQLiteDatabase db;
	
	public BookStore() {		
		db = DatabaseHelper.openDatabase();
	}
	
	public boolean deleteBook(String bookId, String bookType) {
		boolean success = false;
		
		String bookKey;
		// Example: bookId "123" with type "H9" gives key "123;H9", while a null or empty type
		// gives "123". The key must be built exactly as insertBook builds it, or no row matches.
		if (bookType != null && bookType.length() > 0)
		   bookKey = bookId + ";" + bookType;
		else
		   bookKey = bookId;
		// delete returns the number of rows removed, so success is true only when at least one row
		// had this exact key.
		int count = db.delete(BOOK_TABLE, "id=?", new String[]{bookKey});
		
		if(count > 0) {
		   success = true;
        } else
           success = false;
		
		return success;
	}
	
	public List<Map<String, Object>> getAllBooks() {
		List<Map<String, Object>> bookList = new ArrayList<Map<String, Object>>();
		
		// Null columns select every column, and rows are sorted by downloadTime ascending, so the
		// oldest download comes first.
		Cursor cursor = db.query(BOOK_TABLE, null, null, null, null, null, "downloadTime");
		
		try{
			// On an empty table moveToFirst is false and an empty list is returned.
			if( cursor.moveToFirst()) {
				Map<String, Object> item;
				String bookId;
				// Reset to "" in the else branch for each row so one row's hold id is not carried
				// into the next.
				String bookType = "";
				for (int loop = 0; loop < cursor.getCount(); loop++) {
					item = new HashMap<String, Object>();
					item.put("SID", cursor.getString(cursor.getColumnIndex("SID")));
					bookId = cursor.getString(cursor.getColumnIndex("id"));
					// the id column holds "bookId;holdId" when a hold id is present
					if (bookId.contains(";")) {
						// Example: "123;H9" splits into bookId "123" and holdId "H9".
						String[] ss = bookId.split(";");
						bookId = ss[0];
						bookType = ss[1];
					} else {
						bookType = "";
					}
					item.put("bookId", bookId);

					item.put("title", cursor.getString(cursor.getColumnIndex("Title")));
					item.put("Author", cursor.getString(cursor.getColumnIndex("Author")));
					item.put("Category", cursor.getString(cursor.getColumnIndex("Category")));
					item.put("LibraryName", cursor.getString(cursor.getColumnIndex("LibraryName")));
					item.put("Publisher", cursor.getString(cursor.getColumnIndex("Publisher")));
					item.put("PublishYear", cursor.getString(cursor.getColumnIndex("PublishYear")));
					item.put("CollectionLibraryText", cursor.getString(cursor.getColumnIndex("CollectionLibraryText")));
					item.put("MediaTypesText", cursor.getString(cursor.getColumnIndex("MediaTypesText")));
					item.put("MediaType1",cursor.getString(cursor.getColumnIndex("MediaType1")));
					item.put("MediaType2",cursor.getString(cursor.getColumnIndex("MediaType2")));
					item.put("MediaType3",cursor.getString(cursor.getColumnIndex("MediaType3")));
					item.put("MediaType4",cursor.getString(cursor.getColumnIndex("MediaType4")));
					item.put("MediaType5",cursor.getString(cursor.getColumnIndex("MediaType5")));

					item.put("MediaType_Count",cursor.getString(cursor.getColumnIndex("MediaType_Count")));

					item.put("loanable", cursor.getString(cursor.getColumnIndex("loanable")));
					item.put("downloadable", cursor.getString(cursor.getColumnIndex("downloadable")));
					item.put("downloadable1", cursor.getString(cursor.getColumnIndex("downloadable1")));
					item.put("downloadable2", cursor.getString(cursor.getColumnIndex("downloadable2")));
					item.put("loanable1", cursor.getString(cursor.getColumnIndex("loanable1")));
					item.put("loanable2", cursor.getString(cursor.getColumnIndex("loanable2")));
					item.put("isDownload",cursor.getString(cursor.getColumnIndex("isDownload")));
					item.put("isMP3orNOT",cursor.getString(cursor.getColumnIndex("isMP3orNOT")));
					item.put("Status",cursor.getString(cursor.getColumnIndex("Status")));
					item.put("holdId",bookType);
					// Some map keys differ from the column they read. "title" comes from Title and
					// "holdId" from the split key. "collectionLibraryText" (lower case) holds
					// collectionLibraryName, alongside "CollectionLibraryText".
					item.put("collectionLibraryText", cursor.getString(cursor.getColumnIndex("collectionLibraryName")));
					item.put("MEDIA_TYPE", "edot");
					// The only value stored as a long rather than a string; it is the value the
					// query sorted on.
					item.put("downloadTime", cursor.getLong(cursor.getColumnIndex("downloadTime")));

					bookList.add(item);
					// The loop runs getCount times and advances the cursor by hand after each row.
					cursor.moveToNext();
				}
			}
		} catch(Exception e){
			// Any failure stops reading, and the rows already added are still returned.
			e.printStackTrace();
			e.getMessage();

		}finally{
			// The cursor is closed and memory released whether or not reading failed.
			if(cursor != null)
			  cursor.close();
			db.releaseMemory();
		}
		
		return bookList;
	}
		
	/**
	 * Writes one row keyed like deleteBook and hasBook. Column names and the Book getters paired
	 * with them differ (language goes to PublishYear, call number to Category, location to
	 * CollectionLibraryText, status to MediaTypesText), and getAllBooks returns them under the
	 * column names.
	 */
	public void insertBook(Book book, String bookType, String libraryName) {	
		ContentValues newValues = new ContentValues();
		String bookKey;

		try {
		   if (bookType != null && bookType.length() > 0)
			  bookKey = book.getBookId() + ";" + bookType;
		   else
			  bookKey = book.getBookId();
		   // The transaction is committed only if setTransactionSuccessful runs. endTransaction in
		   // finally ends it on every path.
		   db.beginTransaction();

		   newValues.put("id", bookKey);
		   newValues.put("Title",book.getTitle());
		   newValues.put("Author",book.getAuthor());
		   newValues.put("Publisher",book.getPublisher());
		   newValues.put("PublishYear",book.getLanguage());
		   newValues.put("Category",book.getCallNumber());
		   newValues.put("CollectionLibraryText",book.getLocation());
		   newValues.put("MediaTypesText",book.getStatus());
		   newValues.put("collectionLibraryName",libraryName);
		   // Refreshes the book's timestamp before storing it as downloadTime, the column
		   // getAllBooks orders by.
		   book.updateTimestamp();
		   newValues.put("downloadTime",book.getTimestamp());

			db.insert(BOOK_TABLE, null, newValues);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// Failures surface to the caller as unchecked exceptions, after the transaction has
			// been ended in finally.
			throw new RuntimeException(e);
		} finally {
			db.endTransaction();
			db.releaseMemory();
		}
	}
	
	public boolean hasBook(String bookId, String bookType) {
		boolean found = false;
		String  bookKey;

		if (bookType != null && bookType.length() > 0)
		    bookKey = bookId + ";" + bookType;
		else
			bookKey = bookId;
	    Cursor cursor = db.query(BOOK_TABLE, null, "id=?", new String[]{bookKey}, null, null, null);
				
		try{
			// found becomes true when at least one row has the key; without a match it stays
			// false.
			if( cursor.moveToFirst()) {
				for (int loop = 0; loop < cursor.getCount(); loop++) {
					found = true;
				}
			}
		} catch(Exception e){
			e.getMessage();
		}finally{
			if(cursor != null)
			  cursor.close();
			db.releaseMemory();
		}
		
		return found;
	}	
}
