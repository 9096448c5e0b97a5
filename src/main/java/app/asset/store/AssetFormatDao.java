/*
 * Keeps per-asset format rows in the AssetFormat SQLite table, keyed by asset serial id, mimetype
 * and the isNewFile flag, and derives download percentages from them. The constructor takes the
 * shared database from DatabaseHolder and creates the table if absent, and every method then works
 * through that handle. Lookups, progress and updateSizes consider only rows whose flag is 0. The
 * delete, reset and last-read methods either filter on the flag as their names show or ignore it.
 * New rows become old rows through clearNewFileFlag, which needs any old row of the same mimetype
 * removed first.
 */
package app.asset.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrelix.domain.Format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AssetFormatDao {

    public SQLiteDatabase db;

    public final String tableName = "AssetFormat";
    // isNewFile：0代表旧文件，1代表新文件
    public final String createSql
            = "create table if not exists AssetFormat(assetSerialId Integer not null, mimetype varchar(200) not null,size Integer default 0,downloadedItem Integer default 0, totalItemOrSize Integer default 0, isNewFile Integer default 0,lastReadTime long default 0,primary key(assetSerialId, mimetype, isNewFile),FOREIGN KEY(assetSerialId) REFERENCES Asset(serialId) ON DELETE CASCADE);";

    public AssetFormatDao() {
        db = DatabaseHolder.getDatabase();
        // The statement uses if not exists, so the table is created only the first time and later
        // DAOs reuse it.
        db.execSQL(createSql);
    }

    /**
     * 删除相应 asset 关联的所有 format
     */
    public void deleteByAssetSerialId(int assetSerialId) {
        db.delete(tableName, "assetSerialId=?", new String[]{String.valueOf(assetSerialId)});
    }

    public void deleteNewFilesByAssetSerialId(String assetSerialId) {
        db.delete(tableName, "assetSerialId=? and isNewFile=?", new String[]{assetSerialId, "1"});
    }

    public void deleteByAssetSerialIdAndMimetype(String assetSerialId, String mimetype) {
        db.delete(tableName, "assetSerialId=? and mimetype=?", new String[]{assetSerialId, mimetype});
    }

    public void deleteOldFilesByAssetSerialId(String assetSerialId) {
        db.delete(tableName, "assetSerialId=? and isNewFile=?", new String[]{assetSerialId, "0"});
    }

    /**
     * Reads only the old (flag 0) row and returns null when none exists; the built Format gets no
     * isNewFile or lastReadTime values.
     */
    public Format findFormat(String assetSerialId, String mimetype) {
        Cursor cur = db.query(tableName,
                new String[]{"assetSerialId", "size", "downloadedItem", "totalItemOrSize"},
                "assetSerialId=? and mimetype=? and isNewFile=?", new String[]{String.valueOf(assetSerialId), mimetype, "0"},
                null, null, null);
        Format rec = null;
        if (cur.moveToFirst()) {
            rec = new Format();
            rec.setMimetype(mimetype);
            rec.setAssetSerialId(cur.getString(0));
            rec.setSize(cur.getInt(1));
            rec.setDownloadedItem(cur.getInt(2));
            rec.setTotalItemOrSize(cur.getInt(3));
            cur.close();
            return rec;
        } else {
            cur.close();
            return null;
        }
    }

    public List<String> getMimetypes(String assetSerialId) {
        Cursor cur = db.query(tableName,
                new String[]{"mimetype"},
                "assetSerialId=? and isNewFile=?", new String[]{String.valueOf(assetSerialId), "0"},
                null, null, null);
        // Stays null when the asset has no old rows, so callers receive null rather than an empty
        // list.
        List<String> list = null;
        if (cur.moveToFirst()) {
            list = new ArrayList<String>();
            for (int i = 0; i < cur.getCount(); i++) {
                list.add(cur.getString(0));
                cur.moveToNext();
            }
        }
        cur.close();
        return list;
    }

    /**
     * Maps each old-row mimetype to a whole percentage, downloadedItem*100/totalItemOrSize, read
     * as longs so the product cannot overflow int.
     */
    public HashMap<String, Integer> getDownloadProgressMap(String assetSerialId) {
        Cursor cur = db.query(tableName,
                new String[]{"mimetype", "totalItemOrSize", "downloadedItem"},
                "assetSerialId=? and isNewFile=?", new String[]{String.valueOf(assetSerialId), "0"},
                null, null, null);
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        // On an empty cursor moveToFirst fails and getCount is 0, so the loop is skipped and an
        // empty map is returned.
        cur.moveToFirst();
        for (int i = 0; i < cur.getCount(); i++) {
            if (cur.getInt(1) == 0) {
                map.put(cur.getString(0), 0);
            } else {
                int percent = (int) (cur.getLong(2) * 100 / cur.getLong(1));
                // Any row with a nonzero total whose percentage truncates to 0, including one with
                // nothing downloaded, is stored as 1. With a total of 200, a downloaded value of 1
                // or 0 gives 0 and is stored as 1, while 150 gives 75.
                if (percent == 0) {
                    map.put(cur.getString(0), 1);  //最小进度为1
                } else {
                    map.put(cur.getString(0), percent);
                }
            }
            cur.moveToNext();
        }
        cur.close();
        return map;
    }

    /**
     * Same percentage as getDownloadProgressMap for one mimetype, but without the minimum of 1: a
     * total of 200 with 1 downloaded returns 0. A missing row or a zero total also yields 0.
     */
    public int getDownloadProgress(int assetSerialId, String mimetype) {
        Cursor cur = db.query(tableName,
                new String[]{"totalItemOrSize", "downloadedItem"},
                "assetSerialId=? and mimetype=? and isNewFile=?", new String[]{String.valueOf(assetSerialId), mimetype, "0"},
                null, null, null);
        if (!cur.moveToFirst()) {
            cur.close();
            return 0;
        }
        long total = cur.getLong(0);
        int percent = total == 0 ? 0 : (int) (cur.getLong(1) * 100 / total);
        cur.close();
        return percent;
    }

    public void insertFormat(Format format) {
        ContentValues values = new ContentValues();
        values.put("assetSerialId", format.getAssetSerialId());
        values.put("mimetype", format.getMimetype());
        values.put("downloadedItem", format.getDownloadedItem());
        values.put("size", format.getSize());
        // totalItemOrSize is seeded from size, not from the Format's own total.
        values.put("totalItemOrSize", format.getSize());
        values.put("isNewFile", format.isHasNewFile());
        // SQLiteDatabase.insert returns -1 instead of throwing on a key conflict, so inserting an
        // existing (asset, mimetype, flag) row leaves the stored row unchanged.
        db.insert(tableName, null, values);
    }

    /**
     * Like insertFormat, but the explicit size argument fills both size and totalItemOrSize in
     * place of the Format's values.
     */
    public void insertFormatWithSize(Format format, int size) {
        ContentValues values = new ContentValues();
        values.put("assetSerialId", format.getAssetSerialId());
        values.put("mimetype", format.getMimetype());
        values.put("downloadedItem", format.getDownloadedItem());
        values.put("size", size);
        values.put("totalItemOrSize", size);
        values.put("isNewFile", format.isHasNewFile());
        db.insert(tableName, null, values);
    }

    /**
     * Upsert for the old row. values carry no isNewFile, so an insert takes the default 0, and a
     * key conflict makes insertOrThrow throw, falling back to updating that same old row.
     * downloadedItem is absent from values, so an update keeps existing progress and an insert
     * starts it at 0.
     */
    public void insertOrUpdateFormat(int assetSerialId, Format format) {
        ContentValues values = new ContentValues();
        values.put("assetSerialId", assetSerialId);
        values.put("mimetype", format.getMimetype());
        values.put("size", format.getSize());
        values.put("totalItemOrSize", format.getSize());

        long insert;

        try {
            insert = db.insertOrThrow(tableName, null, values);
        } catch (Exception e) {
            insert = -1;
            e.printStackTrace();
        }
        if (insert < 0) {
            db.update(tableName, values,
                    "assetSerialId=? and mimetype=? and isNewFile=?",
                    new String[]{String.valueOf(assetSerialId), format.getMimetype(), "0"});
        }
        values.clear();
    }

    /**
     * Zeroes progress on every row of the asset, old and new alike, because the filter ignores
     * isNewFile.
     */
    public void resetDownloaded(String assetSerialId) {
        ContentValues values = new ContentValues();
        values.put("downloadedItem", 0);
        db.update(tableName, values, "assetSerialId=?", new String[]{assetSerialId});
    }

    public void resetDownloadedByMimetype(String assetSerialId, String mimetype) {
        ContentValues values = new ContentValues();
        values.put("downloadedItem", 0);
        db.update(tableName, values, "assetSerialId=? and mimetype=?",
                new String[]{assetSerialId, mimetype});
    }

    /**
     * Writes the three counters to the old row only and returns the number of rows changed; that
     * is 0 when the row is absent, and nothing is inserted in that case.
     */
    public int updateSizes(Format format) {
        ContentValues values = new ContentValues();
        values.put("size", format.getSize());
        values.put("totalItemOrSize", format.getTotalItemOrSize());
        values.put("downloadedItem", format.getDownloadedItem());
        return db.update(tableName, values,
                "assetSerialId=? and mimetype=? and isNewFile=?",
                new String[]{format.getAssetSerialId(), format.getMimetype(), "0"});
    }

    public void updateLastReadTime(String serialId, String mimetype) {
        ContentValues values = new ContentValues();
        // Stores milliseconds since the epoch on every row matching the asset and mimetype,
        // whatever its flag.
        values.put("lastReadTime", System.currentTimeMillis());
        db.update(tableName, values, "assetSerialId=? and mimetype=?",
                new String[]{serialId, mimetype});
    }

    /**
     * Sets the flag to 0 on all rows of the asset and returns how many changed. Since isNewFile is
     * in the primary key, a new row can only be promoted if no old row of the same mimetype
     * remains; deleteOldFilesByAssetSerialId removes those.
     */
    public int clearNewFileFlag(String assetSerialId) {
        ContentValues values = new ContentValues();
        values.put("isNewFile", "0");
        return db.update(tableName, values, "assetSerialId=?", new String[]{assetSerialId});
    }

}
