/*
 * Reads and writes FileRecord rows in the ExternalCloud table of the database that DatabaseHelper
 * opens when the DAO is built. Record fields map to columns with other names: name goes to bookId,
 * checksum to title, url to collectionLibraryText, and serialId comes back as path. Queries,
 * inserts and updates end with the static SQLiteDatabase.releaseMemory call. Most failures inside
 * them are caught and printed, so callers get an empty list, null or an unchanged row instead of
 * an exception.
 */
package app.library;

import android.content.ContentValues;
import android.database.Cursor;

import app.download.FileRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sqlite.database.sqlite.SQLiteConstraintException;
import org.sqlite.database.sqlite.SQLiteDatabase;
import database.DatabaseHelper;

public class ExternalCloudDao {

    public SQLiteDatabase database;
    public final String tableName = "ExternalCloud";

    public ExternalCloudDao() {
        database = DatabaseHelper.openDatabase();
    }

    /**
     * 依據bookId刪除主檔資料
     *
     * @param bookId 與 bookId資料欄位相等的值
     * @return 若刪除>0筆，傳回true，否則傳回false。
     */
    public boolean deleteByBookId(String bookId) {
        // There is no try block here, so a database error reaches the caller; the result is true
        // when at least one row matched and false when none did.
        int result = database.delete(tableName, "bookId=?",
                new String[]{bookId});
        return (result != 0);
    }

    public List<FileRecord> getAll() {

        // Starts as an empty list, so an empty table and a failed query both return an empty list
        // rather than null.
        List<FileRecord> books = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(tableName, null, null, null, null, null,
                    null);
            // 讓指標移到第一筆資料
            if (cursor.moveToFirst()) {
                books = cursorToBooks(cursor);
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
     * get all ExternalCloudBook and convert to Map<String, Object>
     */
    public List<Map<String, Object>> getAllAsMaps() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // Rows come back ordered by serialId. The query sits outside the try block, so an error
        // from it reaches the caller, while an error while reading leaves the list with the rows
        // added so far.
        final Cursor cursor = database.query(tableName, null, null, null, null,
                null, "serialId");

        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("serialId", cursor.getString(cursor.getColumnIndex("serialId")));// 0-key
                    map.put("bookId", cursor.getString(cursor.getColumnIndex("bookId")));// 1-bookId
                    map.put("title", cursor.getString(cursor.getColumnIndex("title")));// 2-title
                    // Stored under the key MEDIA_TYPE, unlike the column name mediaType, so
                    // readers of these maps must use that key.
                    map.put("MEDIA_TYPE", cursor.getString(cursor.getColumnIndex("mediaType")));//3-mediaType
                    map.put("saveType", cursor.getInt(cursor.getColumnIndex("saveType")));//4-saveType
                    map.put("downloadTime", cursor.getLong(cursor.getColumnIndex("downloadTime")));//5-downloadTime
                    map.put("collectionLibraryText", cursor.getString(cursor.getColumnIndex("collectionLibraryText")));//6-collectionLibraryText
                    map.put("isExternalCloud", true);
                    list.add(map);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return list;
    }

    /**
     * 依據bookId查詢一筆資料
     *
     * @param bookId 與 bookId資料欄位相等的值
     * @return 預期傳回一筆資料，查無資料時傳回null值。
     */
    public FileRecord getByBookId(String bookId) {
        List<FileRecord> books = new ArrayList<FileRecord>();
        Cursor cursor = null;
        try {
            cursor = database.query(tableName, null, "bookId=?",
                    new String[]{bookId}, null, null, null);
            // 讓指標移到第一筆資料
            if (cursor.moveToFirst()) {
                books = cursorToBooks(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        // With several rows for one bookId only the first is returned; no row or an error gives
        // null.
        return books.size() != 0 ? books.get(0) : null;
    }


    public void insert(FileRecord book) {
        ContentValues content = new ContentValues();
        // The record's name becomes the bookId key and its checksum the title, matching how
        // cursorToBooks reads them back.
        content.put("bookId", book.getName());
        content.put("mediaType", book.getMimeType());
        content.put("title", book.getChecksum());
        content.put("saveType", book.getStorageType().value);
        Date date = new Date();
        // Stored in whole seconds since the epoch: 12,345 ms becomes 12, the fraction dropped by
        // integer division.
        content.put("downloadTime", date.getTime() / 1000);
        content.put("collectionLibraryText", book.getUrl());
        try {
            // insertOrThrow makes a constraint violation surface as an exception whose type the
            // catch can test.
            database.insertOrThrow(tableName, null, content);
        } catch (Exception e) {
            // duplicate rows are expected and ignored silently
            if (!(e instanceof SQLiteConstraintException)) {

                e.printStackTrace();
            }
        } finally {
            SQLiteDatabase.releaseMemory();
        }
        content.clear();
    }


    /**
     * Reads getCount rows from the cursor's current position, which must be the first row, as
     * callers ensure with moveToFirst; each row becomes a new FileRecord, with downloadTime in
     * seconds going into timestamp.
     */
    public final List<FileRecord> cursorToBooks(Cursor cursor) {
        List<FileRecord> books = new ArrayList<FileRecord>();
        for (int i = 0; i < cursor.getCount(); i++) {
            FileRecord book = new FileRecord();
            book.path = cursor.getString(cursor.getColumnIndex("serialId"));// 0-key
            book.name = cursor.getString(cursor.getColumnIndex("bookId"));// 1-bookId
            book.checksum = cursor.getString(cursor.getColumnIndex("title"));// 2-title
            book.mimeType = cursor.getString(cursor.getColumnIndex("mediaType"));//3-mediaType
            // saveType is stored as the enum's int value and turned back through typeOfValue.
            book.storageType = FileRecord.StorageType.typeOfValue(cursor.getInt(cursor.getColumnIndex("saveType")));//4-saveType
            book.timestamp = cursor.getLong(cursor.getColumnIndex("downloadTime"));//5-downloadTime
            book.url = cursor.getString(cursor.getColumnIndex("collectionLibraryText"));//6-collectionLibraryText
            cursor.moveToNext();
            books.add(book);
        }
        return books;
    }


    /**
     * Rewrites only mediaType, title and saveType on the row whose bookId equals the record's
     * name; downloadTime and collectionLibraryText keep their stored values, and a name with no
     * row changes nothing and raises no error.
     */
    public void updateBook(FileRecord book) {
        ContentValues content = new ContentValues();
        content.put("mediaType", book.getMimeType());  //3-mediaType
        content.put("title", book.getChecksum());      //2-title
        content.put("saveType", book.getStorageType().value);  //4-saveType

        try {
            database.update(tableName, content, "bookId=?",new String[]{book.getName()});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            SQLiteDatabase.releaseMemory();
        }
    }

    public void updateField(String bookId,String field,String value) {
        ContentValues content = new ContentValues();
        // field is used directly as the column name and value is bound as a string, so field must
        // name an existing column; otherwise the update throws and the error is only printed.
        content.put(field, value);
        try {
            database.update(tableName, content, "bookId=?",new String[]{bookId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            SQLiteDatabase.releaseMemory();
        }
    }


}
