package app.library;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;
import java.util.Map;

/**
 * Downloaded MP3 and DAISY books, kept in the MP3 table. The id column holds "bookId;holdId", or
 * bookId alone, as in BookStore; isMP3orNOT holds "DAISY" for a DAISY book and "MP3" otherwise.
 */
public class AudioDownloadChecker extends DownloadedBookTable {
	public static final String AUDIO_TABLE = "MP3";
	public static final String DAISY = "DAISY";

	public AudioDownloadChecker() {
		super(AUDIO_TABLE);
	}

	/**
	 * MEDIA_TYPE "DAISY" or "mp3".
	 */
	@Override
	protected String mediaTypeOf(Cursor cursor) {
		return DAISY.equals(cursor.getString(cursor.getColumnIndex("isMP3orNOT"))) ? DAISY : "mp3";
	}

	/**
	 * mediaType is "DAISY" for a DAISY book, null for MP3.
	 */
	@Override
	protected void putMediaType(ContentValues values, String mediaType) {
		values.put("isMP3orNOT", DAISY.equals(mediaType) ? DAISY : "MP3");
	}

	/**
	 * Every stored book as a map, in ascending downloadTime order, with MEDIA_TYPE "DAISY" or
	 * "mp3".
	 */
	public List<Map<String, Object>> queryAll() {
		return readAll();
	}

	public List<Map<String, Object>> getDownloadedItems() {
		return queryAll();
	}

	/**
	 * True when a record of the book with this hold id is stored.
	 */
	public boolean isDownloaded(String bookId, String holdId) {
		return isStored(bookId, holdId);
	}

	public boolean isQueued(String bookId, String holdId) {
		return isDownloaded(bookId, holdId);
	}

	public boolean deleteBook(String bookId, String holdId) {
		return db.delete(AUDIO_TABLE, "id=?", new String[]{toKey(bookId, holdId)}) > 0;
	}
}
