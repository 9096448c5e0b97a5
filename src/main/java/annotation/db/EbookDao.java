/*
 * Stores per-user e-book records in an SQLite table named Ebook and reads them back either as
 * BookRecord objects or as string-keyed maps. The constructor opens the shared database from
 * DatabaseHelper and creates the table if needed, so every other method assumes database is open.
 * The cursor-based read methods run one filtered query, move to the first row and hand the cursor
 * to readBooks or readBookMaps. They swallow exceptions and return an empty list or null. Write
 * methods insert a row or change the status, download state or fields of matching rows, and most
 * calls end by asking SQLite to release spare memory.
 */
package annotation.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.download.BookRecord;
import database.DatabaseHelper;

import org.sqlite.database.sqlite.SQLiteConstraintException;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteStatement;

public class EbookDao {
	public final String tableName = "Ebook";
	/**
	 * serialId is declared INTEGER and is the primary key, so SQLite uses it as the row id and
	 * assigns it when insertBook leaves it out. Nothing in the schema keeps userId and bookId
	 * unique together, so one user can hold several rows for the same bookId.
	 */
	public String createSql = "create table if not exists "
			+ "Ebook"
			+"("
			+ "serialId INTEGER, "
			+ "userId varchar(200) not null, "
			+ "bookId varchar(200) not null,"
			+ "title varchar(200) not null,"
			+ "author varchar(200),"
			+ "publisher varchar(200),"
			+ "publishYear varchar(200),"
			+ "description text,"
			+ "memo text,"
			+ "expireDate long,"
			+ "collectionLibraryText varchar(100)," 
			+ "canContinue long default 0," 
			+ "status int default 0,"
			+ "renewDescription varchar(200),"
			+ "downloadStatus int default 0,"
			+ "mediaType varchar(100),"
			+ "downloadTime long default 0,"
			+ "primary key(serialId)"
			+ ");";
	/**
	 * Opened once per instance in the constructor and shared by every method; no method here
	 * closes it.
	 */
	public SQLiteDatabase database;
	
	public EbookDao(){
		database = DatabaseHelper.openDatabase();
		// Because of "if not exists", running this on each construction has no effect once the
		// table is there.
		database.execSQL(createSql);
	}
	
	public boolean deleteBook(String userId, String bookId) {
		int count = database.delete(tableName, "userId=? and bookId=?", new String[]{userId, bookId});
		// count is the number of rows removed, which can be more than one when the same user and
		// bookId appear twice; zero means nothing matched and is reported as false.
		if(count == 0){
			return false;
		}
		return true;
	}
	
	/**
	 * Downloaded books that are still readable, ordered by download time.
	 */
	public List<BookRecord> getReadableBooks(String userId){
		List<BookRecord> books = new ArrayList<BookRecord>();
		Cursor cursor = null;
		try{
			// Only rows with both the COMPLETED download value and the READABLE state match, and
			// ascending downloadTime puts the oldest first. If the query throws, books stays the
			// empty list.
			cursor = database.query(tableName, null, "userId=? and downloadStatus=? and status=?", new String[]{userId, String.valueOf(BookRecord.DownloadStatus.COMPLETED.value), String.valueOf(BookRecord.ReadState.READABLE.value)}, null, null, "downloadTime");
			if(cursor.moveToFirst()){
				// readBooks expects the cursor on its first row, which moveToFirst guarantees
				// here; an empty result skips it and returns the empty list.
				books = readBooks(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Runs after every query, on success or failure, to ask SQLite to free memory it can
			// spare.
			SQLiteDatabase.releaseMemory();
		}
		return books;
	}
	
	/**
	 * Same rows and order as getReadableBooks, but each row comes back as a map built by
	 * readBookMaps.
	 */
	public List<Map<String, Object>> getReadableBookMaps(String userId){
		List<Map<String, Object>> books = new ArrayList<>();
		Cursor cursor = null;
		try{
			cursor = database.query(tableName, null, "userId=? and downloadStatus=? and status=?", new String[]{userId, String.valueOf(BookRecord.DownloadStatus.COMPLETED.value), String.valueOf(BookRecord.ReadState.READABLE.value)}, null, null, "downloadTime");
			if(cursor.moveToFirst()){
				books = readBookMaps(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			SQLiteDatabase.releaseMemory();
		}
		return books;
	}

	/**
	 * Books that are downloaded or not yet returned.
	 */
	public List<Map<String, Object>> getNotReturnedBookMaps(String userId){
		List<Map<String, Object>> books = new ArrayList<>();
		Cursor cursor = null;
		try{
			// A row is left out only when it is both UN_DOWNLOAD and RETURNED. For example, a
			// returned book that is still downloaded matches, and so does a readable book that was
			// never downloaded.
			cursor = database.query(tableName, null, "userId=? and (downloadStatus!=? or status!=?)", new String[]{userId, String.valueOf(BookRecord.DownloadStatus.UN_DOWNLOAD.value), String.valueOf(BookRecord.ReadState.RETURNED.value)}, null, null, "downloadTime");
			if(cursor.moveToFirst()){
				books = readBookMaps(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			SQLiteDatabase.releaseMemory();
		}
		return books;
	}

	public BookRecord findBook(String userId, String bookId){
		List<BookRecord> books = new ArrayList<BookRecord>();
		Cursor cursor = null;
		try{
			cursor = database.query(tableName, null, "userId=? and bookId=?", new String[]{userId, bookId}, null, null, null);
			if(cursor.moveToFirst()){
				books = readBooks(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			SQLiteDatabase.releaseMemory();
		}
		// With no match or after an exception the list stays empty and null is returned; with
		// several matching rows only the first one the query yields is used.
		return books.size() == 0 ? null : books.get(0);
	}
	
	public BookRecord findBookBySerialId(String serialId){
		List<BookRecord> books = new ArrayList<BookRecord>();
		Cursor cursor = null;
		try{
			// serialId arrives as text; because the column has integer affinity, SQLite converts
			// numeric text such as "5" before comparing, so it matches the row with id 5.
			cursor = database.query(tableName, null, "serialId=?", new String[]{serialId}, null, null, null);
			if(cursor.moveToFirst()){
				books = readBooks(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			SQLiteDatabase.releaseMemory();
		}
		return books.size() == 0 ? null : books.get(0);
	}
	
	public List<BookRecord> getBooksByStatus(String userId, BookRecord.ReadState status){
		List<BookRecord> books = new ArrayList<>();
		Cursor cursor = null;
		try{
			// status.value is evaluated inside the try, so a null status ends in the catch and the
			// method returns an empty list.
			cursor = database.query(tableName, null, "userId=? and status=?", new String[]{userId,String.valueOf(status.value)}, null, null, "downloadTime");
			if(cursor.moveToFirst()){
				books = readBooks(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			SQLiteDatabase.releaseMemory();
		}
		return books;
	}

	public List<Map<String, Object>> getBookMapsByStatus(String userId, BookRecord.ReadState status){
		List<Map<String, Object>> books = new ArrayList<>();
		Cursor cursor = null;
		try{
			cursor = database.query(tableName, null, "userId=? and status=?", new String[]{userId,String.valueOf(status.value)}, null, null, "downloadTime");
			if(cursor.moveToFirst()){
				books = readBookMaps(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			SQLiteDatabase.releaseMemory();
		}
		return books;
	}

	/**
	 * Readable books whose download is not completed.
	 */
	public List<BookRecord> getUndownloadedReadableBooks(String userId){
		List<BookRecord> books = new ArrayList<>();
		Cursor cursor = null;
		try{
			// downloadStatus!=COMPLETED matches every other download value, so any state short of
			// completed counts.
			cursor = database.query(tableName, null, "userId=? and downloadStatus!=? and status=?", new String[]{userId, String.valueOf(BookRecord.DownloadStatus.COMPLETED.value), String.valueOf(BookRecord.ReadState.READABLE.value)}, null, null, "downloadTime");
			if(cursor.moveToFirst()){
				books = readBooks(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			SQLiteDatabase.releaseMemory();
		}
		return books;
	}

	/**
	 * Readable books whose download is not completed.
	 */
	public List<Map<String, Object>> getUndownloadedReadableBookMaps(String userId){
		List<Map<String, Object>> books = new ArrayList<>();
		Cursor cursor = null;
		try{
			cursor = database.query(tableName, null, "userId=? and downloadStatus!=? and status=?", new String[]{userId, String.valueOf(BookRecord.DownloadStatus.COMPLETED.value), String.valueOf(BookRecord.ReadState.READABLE.value)}, null, null, "downloadTime");
			if(cursor.moveToFirst()){
				books = readBookMaps(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			SQLiteDatabase.releaseMemory();
		}
		return books;
	}

	public void insertBook(String userId, BookRecord book){
		ContentValues values = new ContentValues();
		values.put("userId", userId);
		values.put("bookId", book.getBookId());
		// Columns are filled from differently named getters, such as title from getCoverUrl and
		// author from getLocalPath. readBooks reads each column back into the matching field, so
		// these values round-trip through the table.
		values.put("title", book.getCoverUrl());
		values.put("author", book.getLocalPath());
		values.put("publisher", book.getPublisher());
		values.put("publishYear", book.getFormat());
		values.put("description", book.getDownloadUrl());
		values.put("memo", book.getLanguage());
		values.put("expireDate", book.getFileSize());
		values.put("collectionLibraryText", book.getSubtitle());
		values.put("canContinue", book.getStarred());
		values.put("renewDescription", book.getDescription());
		values.put("mediaType", book.getCategory());
		// status is not put, so a new row starts at the column default of 0.
		values.put("downloadStatus", book.getDownloadStatus().value);
		// Stamping before getAddedTime makes downloadTime carry the moment of insertion, which the
		// list queries order by.
		book.stampAddedTime();
		values.put("downloadTime", book.getAddedTime());
		try {
			// the insert result is not acted upon
			long isInsert = database.insertOrThrow(tableName, null, values);
			if (isInsert < -1) {
			} else if (isInsert == -1) {
			} else {
			}
		} catch (Exception e) {
			// A constraint failure, such as a null userId, bookId or title, lands in this catch.
			// The row is not written and no error reaches the caller.
			boolean isRepeat = false;
			if (e instanceof SQLiteConstraintException) {
				isRepeat = true;
			}
		} finally {
			SQLiteDatabase.releaseMemory();
		}
		values.clear();
	}
	
	public boolean hasBook(String userId, String bookId) {
		// Counts matches instead of loading rows, so only one number is read back.
		String sql = "select count(*) from " + tableName + " where " + "bookId" + "=? and " + "userId" + "=?";
		SQLiteStatement statement = database.compileStatement(sql);
		long hasCount;
		try {
			// String.valueOf turns a null id into the text "null", so a null argument is bound as
			// that string rather than as SQL NULL.
			statement.bindString(1, String.valueOf(bookId));
			statement.bindString(2, String.valueOf(userId));
			hasCount = statement.simpleQueryForLong();
		} finally {
			// The statement is closed even if binding or the query throws; such an exception is
			// not caught here and reaches the caller.
			statement.close();
		}
		// Any count above zero, including duplicate rows, gives true.
		if(hasCount !=0 ){
			return true;
		}else  {
			return false;
		}
	}
	
	/**
	 * Marks the user's books whose expireDate has passed as expired.
	 */
	public void markExpired(String userId) {
		ContentValues values = new ContentValues();
		values.put("status", BookRecord.ReadState.EXPIRED.value);
		try{
			// expireDate is compared with the current epoch milliseconds. Rows whose expireDate is
			// NULL never pass the less-than test and keep their status. Unlike the read methods,
			// an exception from update reaches the caller.
			database.update(tableName, values, "userId=? and expireDate < ?", new String[]{userId, Long.toString(System.currentTimeMillis())});
		} finally {
			SQLiteDatabase.releaseMemory();
		}
	}
	
	/**
	 * Sets the user's unreadable books to returned.
	 */
	public void markUnreadableAsReturned(String userId){
		ContentValues values = new ContentValues();
		values.put("status", BookRecord.ReadState.RETURNED.value);
		try{
			// Only rows currently UNREADABLE move to RETURNED. Calling markUnreadable first and
			// then this method turns every book that is not EXPIRED into RETURNED.
			database.update(tableName, values, "userId=? and status=?", new String[]{userId, String.valueOf(BookRecord.ReadState.UNREADABLE.value)});
		} finally {
			SQLiteDatabase.releaseMemory();
		}
	}

	/**
	 * Sets all of the user's books that are not expired to unreadable.
	 */
	public void markUnreadable(String userId) {
		ContentValues values = new ContentValues();
		values.put("status", BookRecord.ReadState.UNREADABLE.value);
		try{
			// READABLE and RETURNED rows are changed too; only rows already EXPIRED keep their
			// state.
			database.update(tableName, values, "userId=? and status != ?", new String[]{userId, String.valueOf(BookRecord.ReadState.EXPIRED.value)});
		} finally{
			SQLiteDatabase.releaseMemory();
		}
	}

	/**
	 * Precondition: the cursor is already on its first row. The loop runs getCount times and
	 * advances after reading each row, so every row is read once without checking what moveToNext
	 * returns.
	 */
	public final List<BookRecord> readBooks(Cursor cursor) {
		List<BookRecord> books = new ArrayList<BookRecord>();
		int i = 0;
		BookRecord book;
		while (i < cursor.getCount()) {
			book = new BookRecord(cursor.getString(cursor.getColumnIndex("bookId")));
			// The title field receives the serialId text, not the title column.
			book.title = cursor.getString(cursor.getColumnIndex("serialId"));
			book.coverUrl = cursor.getString(cursor.getColumnIndex("title"));
			book.localPath = cursor.getString(cursor.getColumnIndex("author"));
			book.publisher = cursor.getString(cursor.getColumnIndex("publisher"));
			book.format = cursor.getString(cursor.getColumnIndex("publishYear"));
			book.downloadUrl = cursor.getString(cursor.getColumnIndex("description"));
			book.language = cursor.getString(cursor.getColumnIndex("memo"));
			book.subtitle = cursor.getString(cursor.getColumnIndex("collectionLibraryText"));
			// Only a stored 1 gives true; any other stored value gives false.
			book.starred = cursor.getLong(cursor.getColumnIndex("canContinue")) == 1 ? true : false;
			book.fileSize = cursor.getLong(cursor.getColumnIndex("expireDate"));
			book.description = cursor.getString(cursor.getColumnIndex("renewDescription"));
			// The stored ints go back to enum values through typeOfValue and statusOfValue, so an
			// unknown int gets whatever those methods return for it.
			book.readState = BookRecord.ReadState.typeOfValue(cursor.getInt(cursor.getColumnIndex("status")));
			book.downloadStatus = BookRecord.DownloadStatus.statusOfValue(cursor.getInt(cursor.getColumnIndex("downloadStatus")));
			book.category = cursor.getString(cursor.getColumnIndex("mediaType"));
			book.addedTime = cursor.getLong(cursor.getColumnIndex("downloadTime"));

			cursor.moveToNext();
			i++;
			books.add(book);
		}
		return books;
	}

	/**
	 * Same precondition and loop as readBooks, but keyed by column name, plus one fixed MEDIA_TYPE
	 * entry; the mediaType column itself is not copied into the map.
	 */
	public final List<Map<String, Object>> readBookMaps(Cursor cursor) {
		List<Map<String, Object>> books = new ArrayList<>();
		int i = 0;
		while (i < cursor.getCount()) {
			Map<String, Object> bookMap = new HashMap<>();
			bookMap.put("bookId", cursor.getString(cursor.getColumnIndex("bookId")));
			bookMap.put("serialId", cursor.getString(cursor.getColumnIndex("serialId")));
			bookMap.put("title", cursor.getString(cursor.getColumnIndex("title")));
			bookMap.put("author", cursor.getString(cursor.getColumnIndex("author")));
			bookMap.put("publisher", cursor.getString(cursor.getColumnIndex("publisher")));
			bookMap.put("publishYear", cursor.getString(cursor.getColumnIndex("publishYear")));
			bookMap.put("description", cursor.getString(cursor.getColumnIndex("description")));
			bookMap.put("memo", cursor.getString(cursor.getColumnIndex("memo")));
			bookMap.put("collectionLibraryText", cursor.getString(cursor.getColumnIndex("collectionLibraryText")));
			// canContinue becomes a Boolean, while expireDate and downloadTime stay Long values.
			bookMap.put("canContinue", (cursor.getLong(cursor.getColumnIndex("canContinue")) == 1));
			bookMap.put("expireDate", cursor.getLong(cursor.getColumnIndex("expireDate")));
			bookMap.put("renewDescription", cursor.getString(cursor.getColumnIndex("renewDescription")));
			// status and downloadStatus are read as strings here, so a caller gets text such as
			// "1" rather than an int or an enum.
			bookMap.put("status", cursor.getString(cursor.getColumnIndex("status")));
			bookMap.put("downloadStatus", cursor.getString(cursor.getColumnIndex("downloadStatus")));
			bookMap.put("downloadTime", cursor.getLong(cursor.getColumnIndex("downloadTime")));
			bookMap.put("MEDIA_TYPE", "ebook"); // 加入媒体种类

			cursor.moveToNext();
			i++;
			books.add(bookMap);
		}
		return books;
	}
	
	/**
	 * fieldName is used as the column name, so it must name a column of this table.
	 */
	public void updateField(String userId, String bookId, String fieldName, String fieldValue){
		ContentValues values = new ContentValues();
		// The value is always bound as text; SQLite then applies the column's affinity, so numeric
		// text put into an integer column is stored as a number.
		values.put(fieldName, fieldValue);
		try {
			database.update(tableName, values, "userId=? and bookId=?", new String[]{userId, bookId});
		} finally {
			SQLiteDatabase.releaseMemory();
		}
	}
	/**
	 * status is stored as given, without checking it against DownloadStatus; readBooks later
	 * converts it through statusOfValue.
	 */
	public void updateDownloadStatus(String userId, String bookId, int status){
		ContentValues values = new ContentValues();
		values.put("downloadStatus", status);
		try{
			database.update(tableName, values, "bookId=? and userId=?", new String[]{bookId, userId});
		}finally {
			SQLiteDatabase.releaseMemory();
		}
		
	}
	
	/**
	 * bookId, status, downloadStatus and downloadTime are left untouched, so a metadata update
	 * keeps the read and download state and the row's place in downloadTime order.
	 */
	public void updateBook(String userId, BookRecord book){
		ContentValues values = new ContentValues();
		values.put("title", book.getCoverUrl());
		values.put("author", book.getLocalPath());
		values.put("publisher", book.getPublisher());
		values.put("publishYear", book.getFormat());
		values.put("description", book.getDownloadUrl());
		values.put("memo", book.getLanguage());
		values.put("expireDate", book.getFileSize());
		values.put("collectionLibraryText", book.getSubtitle());
		values.put("canContinue", book.getStarred());
		values.put("renewDescription", book.getDescription());
		values.put("mediaType", book.getCategory());
		try {
			database.update(tableName, values, "bookId=? and userId=?", new String[]{book.getBookId(), userId});
		} finally {
			SQLiteDatabase.releaseMemory();
		}
	}
	
}
