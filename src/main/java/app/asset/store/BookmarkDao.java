/*
 * Keeps one row per bookmarked page of an asset in AssetBookmark, keyed by serial id and page
 * number, with sync bookkeeping columns. add creates a row with syncStatus "0", and getPageNumbers
 * lists an asset's pages that are still at "0". syncBookmark settles one entry: when exists finds
 * the row already carries a syncObjectId it stamps both times and sets status "1", otherwise it
 * deletes the row. Every method releases SQLite memory in a finally block, and errors are caught
 * inside each method.
 */
package app.asset.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.ralrelix.domain.NamedSizeEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookmarkDao {

    public SQLiteDatabase db;

    public final String tableName = "AssetBookmark";

    public final String createSql; // QUERY

    public BookmarkDao() {
        // The composite key allows the same page number under different assets but only one row
        // per asset and page; syncStatus starts as '0' unless a value is given.
        createSql = "create table if not exists " +
                tableName +
                "(" +
                "assetSerialId Integer not null, " +
                "pageNum int(50)," +
                "syncObjectId varchar(200)," +
                "syncCreateTime long default 0," +
                "syncUpdateTime long default 0," +
                "syncTime long default 0," +
                "syncStatus varchar(10)  default '0'," +
                "primary key(assetSerialId, pageNum)," +
                "FOREIGN KEY(assetSerialId) REFERENCES Asset(serialId) ON DELETE CASCADE" +
                ");";

        db = DatabaseHolder.getDatabase();

        db.execSQL(createSql); // create table if not exist
    }

    /**
     * The entry's name is used as the asset serial id and its size as the page number, both passed
     * as text, e.g. name "12" and size 5 address the row (12, 5).
     */
    public void syncBookmark(NamedSizeEntry bookmark) {

        try {

            // Marking as done happens only for a row that has a syncObjectId; setting status "1"
            // removes it from later getPageNumbers results.
            if (exists(bookmark.getName(), String.valueOf(bookmark.getSize()))) {

                ContentValues values = new ContentValues();

                Date date = new Date();
                values.put("syncCreateTime", date.getTime());
                values.put("syncUpdateTime", date.getTime());
                values.put("syncStatus", "1"); // SYNC DONE

                db.update(tableName, values, "assetSerialId=? and pageNum=?", new String[]{bookmark.getName(), String.valueOf(bookmark.getSize())});
            } else {

                // This branch also runs when the row exists but its syncObjectId is still null, so
                // such a row is removed.
                int status = db.delete(tableName, "assetSerialId=? and pageNum=?", new String[]{bookmark.getName(), String.valueOf(bookmark.getSize())});

                if (status != -1) {
                    bookmark.getSize();
                }
            }
        } catch (Exception e) {
            e.toString();
        } finally {
            SQLiteDatabase.releaseMemory();
        }
    }

    /**
     * Returns true only when a matching row has a non-null syncObjectId; a row without one, no
     * row, or a query error all give false. With the primary key at most one row can match.
     */
    public final boolean exists(String serialId, String pageNo) {
        boolean found = false;

        Cursor cursor = null;

        try {
            cursor = db.query(tableName, null, "assetSerialId=? and pageNum=?", new String[]{serialId, pageNo}, null, null, null);

            if (cursor.moveToFirst()) {

                String syncObjectId;

                for (int i = 0; i < cursor.getCount(); i++) {

                    syncObjectId = cursor.getString(cursor.getColumnIndex("syncObjectId"));

                    if (syncObjectId != null) {
                        found = true; // sync done!
                    }

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.toString();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }

        return found;
    }

    public List<Integer> getPageNumbers(String serialId) {
        List<Integer> items = new ArrayList<>();

        Cursor cursor = null;

        try {
            // Only the pageNum column is fetched, so it is read at index 0; rows with status "1"
            // are left out, and results come sorted by page number ascending.
            cursor = db.query(tableName, new String[]{"pageNum"}, "assetSerialId=? and syncStatus=?", new String[]{serialId, "0"}, null, null, "pageNum");

            if (cursor.moveToFirst()) {
                Integer found;
                for (int i = 0; i < cursor.getCount(); i++) {
                    found = cursor.getInt(0);
                    items.add(found);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.toString();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }

        return items;
    }


    /**
     * New rows start at syncStatus "0" with both sync times set to now, so the page shows up in
     * getPageNumbers until syncBookmark marks it.
     */
    public void add(String serialId, String pageNo) {
        ContentValues values = new ContentValues();

        values.put("assetSerialId", serialId);
        values.put("pageNum", pageNo);

        Date date = new Date();
        values.put("syncCreateTime", date.getTime());
        values.put("syncUpdateTime", date.getTime());
        values.put("syncStatus", "0");

        try {
            long result = db.insertOrThrow(tableName, null, values);

            if (result == -1) {
                db.update(tableName, values, "assetSerialId=? and pageNum=?", new String[]{serialId, pageNo});
            }
        } catch (Exception e) {

            // When the page is already bookmarked the insert fails with SQLiteConstraintException,
            // which is caught here, so the existing row keeps its values.
            if (!(e instanceof SQLiteConstraintException)) {
                e.toString();
            } else {
                //ignore :: SQLiteConstraintException
            }
        } finally {
            SQLiteDatabase.releaseMemory();
        }

        values.clear();
    }
}
