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

/**
 * A table of downloaded books with the columns of the MP3 table, read and written the same way by
 * AudioDownloadChecker (MP3 table) and Mp4Storage (MP4 table). The id column holds
 * "bookId;holdId", or bookId alone. Each table says how it keeps the media type.
 */
public abstract class DownloadedBookTable {
	public final SQLiteDatabase db;
	private final String table;

	protected DownloadedBookTable(String table) {
		db = DatabaseHelper.openDatabase();
		this.table = table;
	}

	public static String toKey(String bookId, String holdId) {
		if (holdId != null && holdId.length() > 0)
			return bookId + ";" + holdId;
		return bookId;
	}

	/**
	 * The MEDIA_TYPE given to a stored row in the maps of readAll().
	 */
	protected abstract String mediaTypeOf(Cursor cursor);

	/**
	 * Puts the column that keeps saveRecord's mediaType, where the table has one.
	 */
	protected abstract void putMediaType(ContentValues values, String mediaType);

	/**
	 * Every stored book as a map, in ascending downloadTime order, with MEDIA_TYPE from
	 * mediaTypeOf.
	 */
	protected List<Map<String, Object>> readAll() {
		List<Map<String, Object>> bookList = new ArrayList<Map<String, Object>>();
		Cursor cursor = null;
		try {
			cursor = db.query(table, null, null, null, null, null, "downloadTime");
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
				item.put("MEDIA_TYPE", mediaTypeOf(cursor));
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

	/**
	 * True when a record of the book with this hold id is stored.
	 */
	protected boolean isStored(String bookId, String holdId) {
		Cursor cursor = null;
		try {
			cursor = db.query(table, new String[]{"id"}, "id=?", new String[]{toKey(bookId, holdId)}, null, null, null);
			return cursor.moveToFirst();
		} finally {
			if (cursor != null)
				cursor.close();
			SQLiteDatabase.releaseMemory();
		}
	}

	/**
	 * Stores the book under "bookId;holdId"; a second save of the same key replaces the first.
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
		putMediaType(values, mediaType);
		book.updateTimestamp();
		values.put("downloadTime", book.getTimestamp());
		try {
			db.delete(table, "id=?", new String[]{toKey(book.getBookId(), holdId)});
			db.insert(table, null, values);
		} finally {
			SQLiteDatabase.releaseMemory();
		}
	}
}
