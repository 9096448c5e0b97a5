/*
 * Keeps Book objects in the ExternalResource table as a bookId column plus the whole Book
 * serialised to JSON with Gson in bookJsonData. Rows are written as that pair, read back by
 * parsing each stored JSON into a Book, and looked up or deleted by the bookId column. Except for
 * deletion, failures are caught and turned into a false or partial result instead of being thrown.
 */
package app.library;

import android.content.ContentValues;
import android.database.Cursor;

import app.download.Book;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;
import database.DatabaseHelper;

public class ExternalResourceDao {

    public static final String TABLE_NAME = "ExternalResource";

    public SQLiteDatabase database;

    public ExternalResourceDao() {
        database = DatabaseHelper.openDatabase();
    }

    /**
     * 依據bookId刪除主檔資料
     *
     * @param bookId 與 bookId資料欄位相等的值
     * @return 若刪除>0筆，傳回true，否則傳回false。
     */

    public boolean deleteByBookId(String bookId) {
        int result = database.delete(TABLE_NAME, "bookId=?",
                new String[]{bookId});
        return (result > 0);
    }

    public List<Book> getAll() {
        List<Book> books = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, null, null, null, null, null,
                    null);
            // 讓指標移到第一筆資料
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    // Book fields round-trip through the JSON, so the table needs no column per
                    // field.
                    Gson gson = new Gson();
                    String bookJsonData = cursor.getString(cursor.getColumnIndex("bookJsonData"));
                    Book book = gson.fromJson(bookJsonData, Book.class);
                    books.add(book);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // rows that fail to load are skipped; the partial list is returned
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return books;
    }

    public boolean insert(Book book) {
        ContentValues content;
        try {
            content = new ContentValues();
            content.put("bookId", book.getBookId());
            Gson gson = new Gson();
            content.put("bookJsonData", gson.toJson(book));
            // insertOrThrow returns the new row id, or -1 on failure; any thrown exception, such
            // as a constraint violation, also yields false.
            long result = database.insertOrThrow(TABLE_NAME, null, content);
            if (result != -1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.getMessage();
            return false;
        } finally {
            SQLiteDatabase.releaseMemory();
        }
    }

    /**
     * True as soon as one row matches; a query error leaves existed false, the same answer as for
     * an absent bookId.
     */
    public boolean exists(String bookId) {
        boolean existed = false;
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, null, "bookId=?", new String[]{bookId}, null, null, null);
            // 讓指標移到第一筆資料
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                existed = true;
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return existed;
    }
}
