/*
 * Stores and reads Loan records in the History table of the database from
 * DatabaseHelper.openDatabase. insert flattens a Loan into columns and serialises its collections
 * to JSON with Gson. findAll rebuilds Loan objects from every row, and getAllAsMaps returns the
 * same rows as maps keyed by column name. Both readers swallow errors and return the rows read
 * before any failure. The delete methods remove rows by book id or empty the table.
 */
package app.library;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sqlite.database.sqlite.SQLiteDatabase;
import database.DatabaseHelper;

import app.download.CollectionLibrary;
import app.download.Loan;
import com.google.gson.reflect.TypeToken;

public class HistoryDao {

    public static final String TAG = "HistoryDAO";

    public static final String TABLE_NAME = "History";

    /**
     * Opened once in the constructor and shared by every method; this class never closes it.
     */
    public SQLiteDatabase db;

    public HistoryDao() {
        this.db = DatabaseHelper.openDatabase();
    }

    /**
     * Returns true only if at least one row with this bookId was removed, so deleting an absent id
     * gives false.
     */
    public boolean deleteByBookId(String bookId) {
        boolean success = true;
        String where = "bookId=?";
        String[] whereArgs = {bookId};
        if (db.delete(TABLE_NAME, where, whereArgs) <= 0) {
            success = false;
        }
        return success;
    }

    public void deleteAll() {
        // No condition is given, so this removes the rows for every userId.
        String sql = "delete from " + TABLE_NAME;
        db.execSQL(sql);
    }

    /*================================================== 取得所有資料 ===========================================================*/

    public List<Loan> findAll(){
        Cursor cursor = null;
        List<Loan> loans = new ArrayList<Loan>();

        try {
            // Reads all columns of all rows, in the table's own order since no orderBy is given.
            cursor = db.query(TABLE_NAME, null, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                // Runs getCount times and advances with moveToNext at the end of each pass, so
                // each row is read once.
                for (int i = 0; i < cursor.getCount(); i++) {
                    Loan pt = new Loan();
                    pt.renewCount = cursor.getInt(cursor.getColumnIndex("seq"));
                    pt.bookId = cursor.getString(cursor.getColumnIndex("bookId"));
                    pt.branch = cursor.getString(cursor.getColumnIndex("title"));
                    pt.title = cursor.getString(cursor.getColumnIndex("author"));
                    pt.author = cursor.getString(cursor.getColumnIndex("publisher"));
                    pt.status = cursor.getString(cursor.getColumnIndex("publishYear"));
                    pt.returnDate = cursor.getString(cursor.getColumnIndex("description"));
                    pt.renewDate = cursor.getString(cursor.getColumnIndex("memo"));
                    pt.timestamp = cursor.getLong(cursor.getColumnIndex("expireDate"));
                    // Only the stored value 1 becomes true; 0 or any other number gives false.
                    pt.overdue = (cursor.getLong(cursor.getColumnIndex("canContinue")) == 1) ? true : false;
                    pt.callNumber = cursor.getString(cursor.getColumnIndex("renewDescription"));
                    pt.location = cursor.getString(cursor.getColumnIndex("category"));
                    pt.dueDate = cursor.getString(cursor.getColumnIndex("collectionLibraryText"));
                    pt.notes = cursor.getString(cursor.getColumnIndex("mediaTypesText"));
                    pt.patronName = cursor.getString(cursor.getColumnIndex("userId"));

                    // Collections are stored as JSON for a `List<CollectionLibrary>`. A null column
                    // gives Gson a null string and leaves `collections` null.
                    String collectionJson = cursor.getString(cursor.getColumnIndex("libraryMediaJson"));
                    // The anonymous TypeToken subclass carries the generic element type, which
                    // Gson could not get from a plain List.class.
                    Type listType = new TypeToken<List<CollectionLibrary>>() {
                    }.getType();
                    pt.collections = new Gson().fromJson(collectionJson, listType);

                    loans.add(pt);
                    cursor.moveToNext();
                }
            }
        } catch(Exception e){
        } finally {
            // Closing in finally releases the cursor whether the read finished or threw.
            if (cursor != null) cursor.close();
        }
        return loans;
    }

    /*================================================== 取得所有項目後轉換 ===========================================================*/

    public List<Map<String, Object>> getAllAsMaps() {
        // Each map is keyed by column name, with the decoded JSON list added under
        // listCollectionLibrary, so callers fetch values by name and cast them themselves.
        Cursor cursor = null;
        List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
        try
        {
            cursor = db.query(TABLE_NAME, null, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("seq", cursor.getInt(cursor.getColumnIndex("seq")));
                    map.put("bookId", cursor.getString(cursor.getColumnIndex("bookId")));
                    map.put("title", cursor.getString(cursor.getColumnIndex("title")));
                    map.put("author", cursor.getString(cursor.getColumnIndex("author")));
                    map.put("publisher", cursor.getString(cursor.getColumnIndex("publisher")));
                    map.put("publishYear", cursor.getString(cursor.getColumnIndex("publishYear")));
                    map.put("description", cursor.getString(cursor.getColumnIndex("description")));
                    map.put("memo", cursor.getString(cursor.getColumnIndex("memo")));
                    map.put("expireDate", cursor.getLong(cursor.getColumnIndex("expireDate")));
                    // canContinue is stored as a Boolean that is true only for the value 1.
                    map.put("canContinue", (cursor.getLong(cursor.getColumnIndex("canContinue")) == 1) ? true : false);
                    map.put("renewDescription", cursor.getString(cursor.getColumnIndex("renewDescription")));
                    map.put("category", cursor.getString(cursor.getColumnIndex("category")));
                    map.put("collectionLibraryText", cursor.getString(cursor.getColumnIndex("collectionLibraryText")));
                    map.put("mediaTypesText", cursor.getString(cursor.getColumnIndex("mediaTypesText")));
                    map.put("userId", cursor.getString(cursor.getColumnIndex("userId")));

                    String collectionJson = cursor.getString(cursor.getColumnIndex("libraryMediaJson"));
                    Type listType = new TypeToken<List<CollectionLibrary>>() {
                    }.getType();
                    // The raw List cast only changes the static type for the map; the elements
                    // stay as Gson decoded them.
                    map.put("listCollectionLibrary", (List) new Gson().fromJson(collectionJson, listType));

                    maps.add(map);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return maps;
    }

    /**
     * Writes one row from the Loan's getters and leaves seq out. Returns true only when
     * insertOrThrow gives a row id; any exception, such as an SQLException from a constraint,
     * gives false.
     */
    public boolean insert(Loan pt) {
        boolean inserted = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("bookId", pt.getBookId());
            cv.put("title", pt.getBranch());
            cv.put("author", pt.getTitle());
            cv.put("publisher", pt.getAuthor());
            cv.put("publishYear", pt.getStatus());
            cv.put("description", pt.getReturnDate());
            cv.put("memo", pt.getRenewDate());
            cv.put("expireDate", pt.getTimestamp());
            // SQLite keeps a Boolean as 1 or 0, and the readers compare it with 1.
            cv.put("canContinue", pt.isOverdue());
            cv.put("renewDescription", pt.getCallNumber());
            cv.put("category", pt.getLocation());
            cv.put("collectionLibraryText", pt.getDueDate());
            cv.put("mediaTypesText", pt.getNotes());
            cv.put("userId", pt.getPatronName());
            Type listType = new TypeToken<List<CollectionLibrary>>() {
            }.getType();

            // Serialised with the same List<CollectionLibrary> type that the readers decode with,
            // so the JSON round-trips.
            cv.put("libraryMediaJson", (new Gson()).toJson(pt.getCollections(), listType));
            long id = db.insertOrThrow(TABLE_NAME, null, cv);
            inserted = (id == -1) ? false : true;
        } catch (Exception ex) {
            // The message is kept only in a local, so callers see a failure only as a false
            // result.
            String err = ex.getMessage();
        }
        return inserted;
    }

}
