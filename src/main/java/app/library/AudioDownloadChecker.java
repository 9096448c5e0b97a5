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
 * Downloaded MP3 and DAISY books, kept in the MP3 table. The id column holds "bookId;holdId", or
 * bookId alone, as in BookStore; isMP3orNOT holds "DAISY" for a DAISY book and "MP3" otherwise.
 */
public class AudioDownloadChecker {
	public static final String AUDIO_TABLE = "MP3";
	public static final String DAISY = "DAISY";
	public final SQLiteDatabase db;

	public AudioDownloadChecker() {
		db = DatabaseHelper.openDatabase();
	}

	public static String toKey(String bookId, String holdId) {
		if (holdId != null && holdId.length() > 0)
			return bookId + ";" + holdId;
		return bookId;
	}

	/**
	 * Every stored book as a map, in ascending downloadTime order, with MEDIA_TYPE "DAISY" or
	 * "mp3".
	 */
	public List<Map<String, Object>> queryAll() {
		List<Map<String, Object>> bookList = new ArrayList<Map<String, Object>>();
		Cursor cursor = null;
		try {
			cursor = db.query(AUDIO_TABLE, null, null, null, null, null, "downloadTime");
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
				item.put("MEDIA_TYPE", DAISY.equals(cursor.getString(cursor.getColumnIndex("isMP3orNOT"))) ? DAISY : "mp3");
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

	public List<Map<String, Object>> getDownloadedItems() {
		return queryAll();
	}

	/**
	 * True when a record of the book with this hold id is stored.
	 */
	public boolean isDownloaded(String bookId, String holdId) {
		Cursor cursor = null;
		try {
			cursor = db.query(AUDIO_TABLE, new String[]{"id"}, "id=?", new String[]{toKey(bookId, holdId)}, null, null, null);
			return cursor.moveToFirst();
		} finally {
			if (cursor != null)
				cursor.close();
			SQLiteDatabase.releaseMemory();
		}
	}

	public boolean isQueued(String bookId, String holdId) {
		return isDownloaded(bookId, holdId);
	}

	public boolean deleteBook(String bookId, String holdId) {
		return db.delete(AUDIO_TABLE, "id=?", new String[]{toKey(bookId, holdId)}) > 0;
	}

	/**
	 * Stores the book under "bookId;holdId"; a second save of the same key replaces the first.
	 * mediaType is "DAISY" for a DAISY book, null for MP3.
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
		values.put("isMP3orNOT", DAISY.equals(mediaType) ? DAISY : "MP3");
		book.updateTimestamp();
		values.put("downloadTime", book.getTimestamp());
		try {
			db.delete(AUDIO_TABLE, "id=?", new String[]{toKey(book.getBookId(), holdId)});
			db.insert(AUDIO_TABLE, null, values);
		} finally {
			SQLiteDatabase.releaseMemory();
		}
	}
}
