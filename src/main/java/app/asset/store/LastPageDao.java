/*
 * Stores one reading position per book and device in the SQLite table LastPage, passed around as
 * PathSizeEntry: getName holds the book serial id, getPath the device and getSize the page number.
 * Each row also carries sync data: an object id, create, update and sync times, and a status.
 * insert adds a new book/device pair, and updateSyncState and updateProgress change the row found
 * by that same pair. The lookups catch every exception and return whatever they had built before
 * the failure. Every method releases SQLite memory in a finally block.
 */
package app.asset.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.ralrelix.domain.PathSizeEntry;

import java.util.ArrayList;
import java.util.List;

public class LastPageDao {
    /**
     * The composite primary key allows only one row per book and device; the foreign key removes a
     * book's rows when its Asset row is deleted, provided SQLite foreign key enforcement is
     * switched on for the connection.
     */
    public String createSql = "create table if not exists LastPage(bookSerialId "
            + "varchar(200),pageNum int(100),device varchar(100),syncObjectId varchar(200),syncCreateTime long default 0,syncUpdateTime long default 0,"
            + "syncTime long default 0,syncStatus varchar(10)  default '0',primary key(bookSerialId, device),FOREIGN KEY(bookSerialId) REFERENCES Asset(serialId) ON DELETE CASCADE);";

    public final String tableName = "LastPage";
    public SQLiteDatabase db;

    public LastPageDao() {
        db = DatabaseHolder.getDatabase();
        db.execSQL(createSql);
    }

    /**
     * The primary key allows at most one match. The loop overwrites lastPage on each pass, so it
     * returns the last row read, or null when nothing matched or the read failed before the first
     * row.
     */
    public PathSizeEntry findByBookAndDevice(String serialId, String device) {
        PathSizeEntry lastPage = null;
        Cursor csr = null;
        String where = "bookSerialId=? and device=?";
        String[] whereValue = {serialId, device};
        try {
            csr = db.query(tableName, null, where, whereValue, null, null, null);
            if (csr.moveToFirst()) {
                for (int i = 0; i < csr.getCount(); i++) {
                    lastPage = new PathSizeEntry(serialId,
                            csr.getInt(csr.getColumnIndex("pageNum")),
                            device);
                    lastPage.id = csr
                            .getString(csr.getColumnIndex("syncObjectId"));
                    lastPage.createdAt = csr
                            .getLong(csr.getColumnIndex("syncCreateTime"));
                    lastPage.modifiedAt = csr
                            .getLong(csr.getColumnIndex("syncUpdateTime"));
                    lastPage.syncedAt = csr.getLong(csr
                            .getColumnIndex("syncTime"));
                    lastPage.status = csr.getString(csr
                            .getColumnIndex("syncStatus"));
                    csr.moveToNext();
                }
            }
        } catch (Exception e) {
            // return whatever was read before the failure
        } finally {
            if (null != csr)
                csr.close();
            SQLiteDatabase.releaseMemory();
        }
        return lastPage;
    }

    public List<PathSizeEntry> findAllByBookSerialId(String serialId) {
        List<PathSizeEntry> lastPages = null;
        Cursor csr = null;
        String where = "bookSerialId=?";
        String[] whereValue = {serialId};
        try {
            // The order-by "syncUpdateTime" with no direction sorts ascending, so the oldest
            // update comes first; the method returns null when the book has no rows.
            csr = db.query(tableName, null, where, whereValue, null, null, "syncUpdateTime");
            if (csr.moveToFirst()) {
                lastPages = new ArrayList<PathSizeEntry>();
                for (int i = 0; i < csr.getCount(); i++) {
                    PathSizeEntry lastPage = new PathSizeEntry(serialId,
                            csr.getInt(csr.getColumnIndex("pageNum")),
                            csr.getString(csr.getColumnIndex("device")));
                    lastPage.id = csr
                            .getString(csr.getColumnIndex("syncObjectId"));
                    lastPage.createdAt = csr
                            .getLong(csr.getColumnIndex("syncCreateTime"));
                    lastPage.modifiedAt = csr
                            .getLong(csr.getColumnIndex("syncUpdateTime"));
                    lastPage.syncedAt = csr.getLong(csr
                            .getColumnIndex("syncTime"));
                    lastPage.status = csr.getString(csr
                            .getColumnIndex("syncStatus"));
                    // If reading a later row throws, the rows already added stay in the list that
                    // is returned.
                    lastPages.add(lastPage);
                    csr.moveToNext();
                }
            }
        } catch (Exception e) {
            // return whatever was read before the failure
        } finally {
            if (null != csr)
                csr.close();
            SQLiteDatabase.releaseMemory();
        }
        return lastPages;
    }

    /**
     * Rows come sorted by ascending syncUpdateTime and each pass overwrites lastPage, so the row
     * with the largest time wins. Example: times 100, 250 and 180 are read as 100, 180, 250, and
     * the 250 row is returned.
     */
    public PathSizeEntry findLatestByBookSerialId(String serialId) {
        PathSizeEntry lastPage = null;
        Cursor csr = null;
        String where = "bookSerialId=?";
        String[] whereValue = {serialId};
        try {
            csr = db.query(tableName, null, where, whereValue, null, null, "syncUpdateTime");
            if (csr.moveToFirst()) {
                for (int i = 0; i < csr.getCount(); i++) {
                    lastPage = new PathSizeEntry(serialId,
                            csr.getInt(csr.getColumnIndex("pageNum")),
                            csr.getString(csr.getColumnIndex("device")));
                    lastPage.id = csr
                            .getString(csr.getColumnIndex("syncObjectId"));
                    lastPage.createdAt = csr
                            .getLong(csr.getColumnIndex("syncCreateTime"));
                    lastPage.modifiedAt = csr
                            .getLong(csr.getColumnIndex("syncUpdateTime"));
                    lastPage.syncedAt = csr.getLong(csr
                            .getColumnIndex("syncTime"));
                    lastPage.status = csr.getString(csr
                            .getColumnIndex("syncStatus"));
                    csr.moveToNext();
                }
            }
        } catch (Exception e) {
            // return whatever was read before the failure
        } finally {
            if (null != csr)
                csr.close();
            SQLiteDatabase.releaseMemory();
        }
        return lastPage;
    }

    /**
     * insertOrThrow throws on a duplicate book/device pair; the SQLiteConstraintException is
     * caught, so the method returns false instead of replacing the row.
     */
    public boolean insert(PathSizeEntry lastPage) {
        ContentValues cv = new ContentValues();
        cv.put("bookSerialId", lastPage.getName());
        cv.put("pageNum", lastPage.getSize());
        cv.put("device", lastPage.getPath());
        cv.put("syncCreateTime", lastPage.getCreatedAt());
        cv.put("syncUpdateTime", lastPage.getModifiedAt());
        cv.put("syncTime", lastPage.getSyncedAt());
        cv.put("syncStatus", lastPage.getStatus());
        // When there is no id, syncObjectId is left out and the new row stores NULL there.
        if (lastPage.getId() != null)
            cv.put("syncObjectId", lastPage.getId());

        boolean result = false;
        try {
            long id = db.insertOrThrow(tableName, null, cv);
            if (id != -1) {
                result = true;
            }

        } catch (Exception e) {
            if (!(e instanceof SQLiteConstraintException)){
                e.toString();
            }
        } finally {
            SQLiteDatabase.releaseMemory();
        }
        cv.clear();
        return result;
    }

    /**
     * Finds the row by book serial id and device. The device column is written with the same
     * getPath value used in the where clause, so the row's key does not change.
     */
    public boolean updateSyncState(PathSizeEntry lastPage) {
        ContentValues cv = new ContentValues();
        cv.put("syncUpdateTime", lastPage.getModifiedAt());
        cv.put("syncStatus", lastPage.getStatus());
        cv.put("syncTime", lastPage.getSyncedAt());
        cv.put("device", lastPage.getPath());
        cv.put("pageNum", lastPage.getSize());
        // A null id leaves the stored syncObjectId as it was instead of clearing it.
        if (lastPage.getId() != null)
            cv.put("syncObjectId", lastPage.getId());

        String where = "bookSerialId=? and device=?";
        String[] whereValue = {lastPage.getName(), lastPage.getPath()};
        boolean result = false;
        lastPage.getSyncedAt();
        try {
            // update returns the number of rows changed, 0 when none matched, so this is true even
            // if no row had the pair; only a thrown exception leaves it false.
            result = db.update(tableName, cv, where, whereValue) != -1;
       } catch (Exception e) {
            // a failed update leaves the result false
        } finally {
            SQLiteDatabase.releaseMemory();
        }
        cv.clear();
        return result;
    }

    /**
     * Changes only the page number and update time, leaving status, sync time and object id as
     * stored; it reports success the same way updateSyncState does.
     */
    public boolean updateProgress(PathSizeEntry lastPage) {
        ContentValues cv = new ContentValues();
        cv.put("syncUpdateTime", lastPage.getModifiedAt());
        cv.put("pageNum", lastPage.getSize());

        String where = "bookSerialId=? and device=?";
        String[] whereValue = {lastPage.getName(), lastPage.getPath()};
        boolean result = false;
        try {
            result = db.update(tableName, cv, where, whereValue) != -1;
        } catch (Exception e) {
            // a failed update leaves the result false
        } finally {
            SQLiteDatabase.releaseMemory();
        }
        cv.clear();
        return result;
    }

}
