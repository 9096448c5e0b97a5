package media;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sqlite.database.sqlite.SQLiteDatabase;
import database.DatabaseHelper;

import app.download.Book;

/**
 * Downloaded MP4 books, kept in their own MP4 table of vil.db with the columns of the MP3 table.
 * The id column holds "bookId;holdId", or bookId alone.
 */
public class Mp4Storage {
	public static final String MP4_TABLE = "MP4";
	public static final String createMP4Sql = "create table if not exists " +
			"MP4(id varchar(50) PRIMARY KEY, Title varchar(50), Author varchar(30), Publisher varchar(20), PublishYear varchar(10), " +
			"Category varchar(30), CollectionLibraryText varchar(30), MediaTypesText varchar(50), " +
			"downloadTime long default 0, collectionLibraryName varchar(200) );";
	public final SQLiteDatabase db;

	public Mp4Storage() {
		db = DatabaseHelper.openDatabase();
		db.execSQL(createMP4Sql);
	}

	public static String toKey(String bookId, String holdId) {
		if (holdId != null && holdId.length() > 0)
			return bookId + ";" + holdId;
		return bookId;
	}

	/**
	 * Every stored book as a map with MEDIA_TYPE "MP4", in ascending downloadTime order.
	 */
	public List<Map<String, Object>> getAllItems() {
		List<Map<String, Object>> bookList = new ArrayList<Map<String, Object>>();
		Cursor cursor = null;
		try {
			cursor = db.query(MP4_TABLE, null, null, null, null, null, "downloadTime");
			while (cursor.moveToNext()) {
				Map<String, Object> item = new HashMap<String, Object>();
				String bookId = cursor.getString(cursor.getColumnIndex("id"));
				String holdId = "";
				if (bookId.contains(";")) {
					String[] ss = bookId.split(";");
					bookId = ss[0];
					holdId = ss[1];
				}
				item.put("bookId", bookId);
				item.put("holdId", holdId);
				item.put("title", cursor.getString(cursor.getColumnIndex("Title")));
				item.put("Author", cursor.getString(cursor.getColumnIndex("Author")));
				item.put("Publisher", cursor.getString(cursor.getColumnIndex("Publisher")));
				item.put("PublishYear", cursor.getString(cursor.getColumnIndex("PublishYear")));
				item.put("Category", cursor.getString(cursor.getColumnIndex("Category")));
				item.put("CollectionLibraryText", cursor.getString(cursor.getColumnIndex("CollectionLibraryText")));
				item.put("MediaTypesText", cursor.getString(cursor.getColumnIndex("MediaTypesText")));
				item.put("collectionLibraryText", cursor.getString(cursor.getColumnIndex("collectionLibraryName")));
				item.put("MEDIA_TYPE", "MP4");
				item.put("downloadTime", cursor.getLong(cursor.getColumnIndex("downloadTime")));
				bookList.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			SQLiteDatabase.releaseMemory();
		}
		return bookList;
	}

	public boolean hasBook(String bookId, String holdId) {
		Cursor cursor = null;
		try {
			cursor = db.query(MP4_TABLE, new String[]{"id"}, "id=?", new String[]{toKey(bookId, holdId)}, null, null, null);
			return cursor.moveToFirst();
		} finally {
			if (cursor != null)
				cursor.close();
			SQLiteDatabase.releaseMemory();
		}
	}

	public boolean deleteBook(String bookId, String holdId) {
		try {
			return db.delete(MP4_TABLE, "id=?", new String[]{toKey(bookId, holdId)}) > 0;
		} finally {
			SQLiteDatabase.releaseMemory();
		}
	}

	/**
	 * Stores the book under "bookId;holdId"; a second save of the same key replaces the first.
	 * mediaType is "MP4".
	 */
	public void saveRecord(Book book, String holdId, String libraryName, String mediaType) {
		ContentValues values = new ContentValues();
		values.put("id", toKey(book.getBookId(), holdId));
		values.put("Title", book.getTitle());
		values.put("Author", book.getAuthor());
		values.put("Publisher", book.getPublisher());
		values.put("PublishYear", book.getLanguage());
		values.put("Category", book.getCallNumber());
		values.put("CollectionLibraryText", book.getLocation());
		values.put("MediaTypesText", book.getStatus());
		values.put("collectionLibraryName", libraryName);
		book.updateTimestamp();
		values.put("downloadTime", book.getTimestamp());
		try {
			db.delete(MP4_TABLE, "id=?", new String[]{toKey(book.getBookId(), holdId)});
			db.insert(MP4_TABLE, null, values);
		} finally {
			SQLiteDatabase.releaseMemory();
		}
	}
}
