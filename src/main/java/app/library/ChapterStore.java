/*
 * Keeps per-chapter download records in EDotBookChapter. Each row is addressed by a composite id
 * (bookId, or "bookId;bookType"), a mediaType and a chapterTitle. insertChapter writes a
 * TransferItem, the two query methods read rows back through parseChapters, and the update methods
 * change single columns. TransferItem fields carry chapter data: name holds the book id, mimeType
 * the type, url the chapter title, savePath the file URL and fileName the media type. Every method
 * except parseChapters releases the connection's memory when done.
 */
package app.library;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;
import database.DatabaseHelper;

import app.download.BookRecord;
import app.download.FileRecord;
import app.download.TransferItem;

public class ChapterStore {

	public static final String CHAPTER_TABLE = "EDotBookChapter";
	/**
	 * Opened per instance in the constructor and shared by all methods.
	 */
	public SQLiteDatabase db;
	
	public ChapterStore() {		
		db = DatabaseHelper.openDatabase();
	}

	public void deleteChapter(String bookId, String mediaType, String bookType) {		
		String pk = bookId;
		// Same key rule as the other methods: "7" with type "H" becomes "7;H", and a null or empty
		// type leaves "7".
		if (bookType != null && bookType.length() > 0)
		    pk = bookId + ";" + bookType;

		try{
			// Removes every chapter row of the book for this media type. Errors are swallowed, so
			// the caller cannot tell whether anything was deleted.
			db.delete(CHAPTER_TABLE, "id=? and mediaType=?", new String[]{pk, mediaType});

		} catch (Exception e) {
		} finally {
			db.releaseMemory();
		}
	}

	/**
	 * Returns only chapters whose downloadStatus equals COMPLETED's value, ordered by
	 * downloadTime. It returns null, not an empty list, when nothing matches or the query fails.
	 */
	public List<TransferItem> queryCompletedChapters(String bookId, String mediaType, String bookType) {		
		List<TransferItem> chapterList = null;
		Cursor cursor = null;
		String pk = bookId;
		if (bookType != null && bookType.length() > 0)
		    pk = bookId + ";" + bookType;

		try{
			cursor = db.query(CHAPTER_TABLE, null, "id=? and mediaType=? and downloadStatus=?",
					   new String[]{pk, mediaType, String.valueOf(BookRecord.DownloadStatus.COMPLETED.value)}, null, null, "downloadTime");
			
			// parseChapters expects the cursor to be on the first row, which moveToFirst has just
			// ensured.
			if (cursor.moveToFirst()) {
				chapterList = parseChapters(cursor, bookId, mediaType, bookType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null)
			  cursor.close();
			db.releaseMemory();
		}
		
		return chapterList;
	}
	
	/**
	 * Returns every chapter for the book and media type regardless of status, ordered by seq, or
	 * null when none match or the query fails.
	 */
	public List<TransferItem> queryChapters(String bookId, String mediaType, String bookType) {		
		List<TransferItem> chapterList = null;
		Cursor cursor = null;
		String pk = bookId;
		if (bookType != null && bookType.length() > 0)
		    pk = bookId + ";" + bookType;

		try{
			cursor = db.query(CHAPTER_TABLE, null, "id=? and mediaType=?",
					   new String[]{pk, mediaType}, null, null, "seq");
			
			if (cursor.moveToFirst()) {
			   cursor.getCount();
			   chapterList = parseChapters(cursor, bookId, mediaType, bookType);
			}
		} catch (Exception e) {
		} finally {
			if(cursor != null)
			  cursor.close();
			db.releaseMemory();
		}
		
		return chapterList;
	}
	
	public boolean insertChapter(TransferItem chapter) {
		boolean success = false;
		// The key is built from getName and getMimeType, matching the "bookId;bookType" shape that
		// the query and delete methods search for.
		String pk = chapter.getMimeType();
		if (pk != null && pk.length() > 0)
		    pk = chapter.getName() + ";" + chapter.getMimeType();
		else
			pk = chapter.getName();

		ContentValues newRow = new ContentValues();
		newRow.put( "id", pk);
		newRow.put( "chapterTitle", chapter.getUrl());
		newRow.put( "fileUrl", chapter.getSavePath());
		newRow.put( "mediaType", chapter.getFileName());
		newRow.put( "saveType", chapter.getStorageType().value);
		newRow.put( "downloadStatus", chapter.getTransferStatus().value);
		String title = chapter.getFileName();
        try{
           // insertOrThrow raises on failure instead of returning -1. The exception is caught, so
           // the method returns false in either case.
           long result = db.insertOrThrow(CHAPTER_TABLE, null, newRow);
           if( result != -1 ){
              success = true;
           }
 		} catch(Exception e) {
 			e.getMessage();
 		} finally {
 			db.releaseMemory();
 		}
		
		return success;
	}

	/**
	 * Reads getCount rows starting from the cursor's current row, which must be the first, and
	 * leaves closing the cursor to the caller. name and mimeType come from the arguments rather
	 * than columns, so the stored composite id is never split.
	 */
	public final List<TransferItem> parseChapters(Cursor cursor, String bookId, String mediaType, String bookType) {
		List<TransferItem> chapterList = new ArrayList<TransferItem>();
		TransferItem chapter;
		for (int loop = 0; loop < cursor.getCount(); loop++) {
			chapter = new TransferItem();
			chapter.name = bookId;
			chapter.url = cursor.getString(cursor.getColumnIndex("chapterTitle"));
			chapter.savePath = cursor.getString(cursor.getColumnIndex("fileUrl"));
			chapter.fileName = cursor.getString(cursor.getColumnIndex("mediaType"));

			chapter.mimeType = bookType;
			// Stored integers are mapped back to their enum constants through typeOfValue and
			// statusOfValue.
			chapter.storageType = FileRecord.StorageType.typeOfValue(cursor.getInt(cursor.getColumnIndex("saveType")));
			chapter.transferStatus = TransferItem.TransferStatus.statusOfValue(cursor.getInt(cursor.getColumnIndex("downloadStatus")));
			chapterList.add(chapter);			
			cursor.moveToNext();
		}
		
		return chapterList;
	}

	/**
	 * Matches on id only, so every mediaType and chapter row under that id is updated. Exceptions
	 * are not caught here.
	 */
	public void updateChapterField( String selection, String fieldName, String fieldValue){
		ContentValues  newRow = new ContentValues();
		newRow.put(fieldName, fieldValue);
		try{
			db.update(CHAPTER_TABLE, newRow, "id=?", new String[]{selection});
		} finally {
			db.releaseMemory();
		}
	}

	/**
	 * Narrows the update to one chapter by id, mediaType and chapterTitle. status should be a
	 * TransferStatus value, as queryCompletedChapters filters on COMPLETED's value.
	 */
	public void updateChapterStatus(String bookId, String mediaType, String bookType, String chapterTitle, int status){
		ContentValues newRow = new ContentValues();
		newRow.put("downloadStatus", status);

		try{
			String pk = bookId;
			if (bookType != null && bookType.length() > 0)
			    pk = bookId + ";" + bookType;
			db.update(CHAPTER_TABLE, newRow, "id=? and mediaType=? and chapterTitle=?", new String[]{pk, mediaType, chapterTitle});
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			db.releaseMemory();		
		}
	}
}
