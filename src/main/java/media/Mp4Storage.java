package media;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;
import java.util.Map;

import org.sqlite.database.sqlite.SQLiteDatabase;

import app.library.DownloadedBookTable;

/**
 * Downloaded MP4 books, kept in their own MP4 table of vil.db with the columns of the MP3 table.
 * The id column holds "bookId;holdId", or bookId alone.
 */
public class Mp4Storage extends DownloadedBookTable {
	public static final String MP4_TABLE = "MP4";
	public static final String createMP4Sql = "create table if not exists " +
			"MP4(id varchar(50) PRIMARY KEY, Title varchar(50), Author varchar(30), Publisher varchar(20), PublishYear varchar(10), " +
			"Category varchar(30), CollectionLibraryText varchar(30), MediaTypesText varchar(50), " +
			"downloadTime long default 0, collectionLibraryName varchar(200) );";

	public Mp4Storage() {
		super(MP4_TABLE);
		db.execSQL(createMP4Sql);
	}

	@Override
	protected String mediaTypeOf(Cursor cursor) {
		return "MP4";
	}

	/**
	 * The MP4 table keeps no media type column; mediaType is "MP4".
	 */
	@Override
	protected void putMediaType(ContentValues values, String mediaType) {
	}

	/**
	 * Every stored book as a map with MEDIA_TYPE "MP4", in ascending downloadTime order.
	 */
	public List<Map<String, Object>> getAllItems() {
		return readAll();
	}

	public boolean hasBook(String bookId, String holdId) {
		return isStored(bookId, holdId);
	}

	public boolean deleteBook(String bookId, String holdId) {
		try {
			return db.delete(MP4_TABLE, "id=?", new String[]{toKey(bookId, holdId)}) > 0;
		} finally {
			SQLiteDatabase.releaseMemory();
		}
	}
}
