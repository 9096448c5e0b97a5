/*
 * Persists assets in an Asset table on the shared SQLite database and reads them back joined to
 * their per-format rows. Read queries join Asset with AssetFormat on assetSerialId, keep only rows
 * whose isNewFile is '0', and hand the cursor to cursorToAssets, which turns every joined row into
 * one Asset holding a single Format. Inserts write the asset row first and use the returned rowid
 * as the serialId when storing the chosen formats through AssetFormatDao. Statuses are changed by
 * the mark methods and the update helpers, which filter by entranceId and userId, by uuid, or by
 * serialId.
 */
package app.asset.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ralrelix.domain.Asset;
import com.ralrelix.domain.Format;
import com.ralrelix.domain.UserAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public  class AssetStore {
    /**
     * Table names are concatenated into every SQL string and join below, so changing one here
     * changes every query that uses it.
     */
    public final String assetTable = "Asset";
    public final String formatTable = "AssetFormat";
    /**
     * serialId is the only INTEGER primary key, so SQLite uses it as the rowid and assigns it on
     * insert; both download statuses start at -1 and status at 0 when no value is supplied.
     */
    public final String createSql = "create table if not exists " + assetTable + "("
            + "serialId INTEGER, "
            + "userId varchar(200) not null, "
            + "entranceId varchar(200) not null,"
            + "uuid varchar(200) not null, "
            + "id varchar(200) not null, "
            + "type varchar(200),"
            + "title varchar(200),"
            + "author varchar(200),"
            + "coverUrl varchar(200),"
            + "coverSizeW varchar(200),"
            + "coverSizeH varchar(200),"
            + "publishDate varchar(200),"
            + "startDate long,"
            + "expireDate long,"
            + "renewDay int,"
            + "refType varchar(200),"
            + "refId varchar(200),"
            + "publisher varchar(200),"
            + "downloadEpubStatus int(20) default -1,"
            + "downloadHejStatus int(20) default -1,"
            + "status int default 0,"
            +"primary key(serialId)"
            + ");";
    public final SQLiteDatabase db;

    /**
     * Each construction runs the create statement on the shared database; 'if not exists' leaves
     * an existing table and its rows untouched on repeat runs.
     */
    public AssetStore() {
        db = DatabaseHolder.getDatabase();
        db.execSQL(createSql);
    }

    /**
     * Returns true when at least one row was removed; a serialId matching no row deletes nothing
     * and yields false.
     */
    public boolean deleteBySerialId(String assetSerialId) {
        int rows = 0;
        rows = db.delete(assetTable,"serialId=?", new String[] { assetSerialId });
        return !(rows == 0);
    }


    /**
     * Returns the asset built from the first joined row, restricted to one mimetype when one is
     * given. Returns null when nothing matches or the query throws.
     */
    public Asset findAsset(String assetSerialId,String mimetype) {
        Asset asset = null;
        Cursor c = null;
        try {
            String whereClauses = "Asset.serialId=? and " +
                    "AssetFormat.assetSerialId = Asset.serialId and " +
                    "AssetFormat.isNewFile = '0' ";
            // The mimetype filter and its bound argument are added together, so the placeholders
            // and arguments stay equal in number.
            if(mimetype != null){
                whereClauses += "and AssetFormat.mimetype =?";
                c = db.query(assetTable + "," + formatTable, null, whereClauses, new String[]{ assetSerialId ,mimetype}, null, null, null);
            }else{
                c = db.query(assetTable + "," + formatTable, null, whereClauses, new String[]{ assetSerialId }, null, null, null);
            }

            List<Asset> assets;
            if (c.moveToFirst()) {
                assets = cursorToAssets(c);
                asset = assets.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            // Asks SQLite to free cached memory after the read; the same step ends each query
            // method below.
            SQLiteDatabase.releaseMemory();
        }
        return asset;
    }

    /**
     * Matches assets whose EPUB or other download status is 1 or 3. The loop reads column 0 of the
     * row the cursor sits on after moveToFirst, so the result is the first matching row's
     * serialId, or null when none match.
     */
    public String findDownloadingSerialId() {
        String serialId = null;
        Cursor c = null;
        try {
            String whereClauses = "downloadHejStatus = '1' or downloadHejStatus = '3' or downloadEpubStatus = '1' or downloadEpubStatus = '3'";
            c = db.query(assetTable, new String[] {assetTable +".serialId"}, whereClauses, null, null, null, null);

            if (c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {
                    serialId = c.getString(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return serialId;
    }

    /**
     * Builds one 'userId=? and entranceId=?' pair per account, joined by 'or'. Because 'and' binds
     * tighter than 'or', two accounts give '(A and B or C and D)', which matches either pair. The
     * access token is bound as entranceId. An empty list leaves '()' in the clause, which SQLite
     * rejects; the exception is caught and an empty list is returned.
     */
    public List<Asset> findRecentlyRead(List<UserAccount> userInfos) {
        List<Asset> assets = new ArrayList<>();
        String whereString = "";
        List<String> pairStr = new ArrayList<>();
        for (int i = 0; i < userInfos.size(); i++) {
            whereString += "Asset.userId=? and Asset.entranceId=? ";
            pairStr.add(String.valueOf(userInfos.get(i).getUserId()));
            pairStr.add(String.valueOf(userInfos.get(i).getAccessToken()));
            if (i != userInfos.size() - 1) {
                whereString += "or ";
            }
        }
        Cursor c = null;
        try {
            whereString = "(" + whereString + ") and " +
                    "AssetFormat.assetSerialId = Asset.serialId and " +
                    "AssetFormat.isNewFile = '0' and " +
                    "AssetFormat.lastReadTime > '0'";
            // The limit is carried in the orderBy argument, giving the five joined rows with the
            // latest nonzero lastReadTime. An asset with several read formats can fill more than
            // one of those five.
            c = db.query(assetTable + "," + formatTable, null, whereString, pairStr.toArray(new String[0]), null, null, "AssetFormat.lastReadTime desc LIMIT 5");
            if (c.moveToFirst()) {
                assets = cursorToAssets(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return assets;
    }

    /**
     * Active means status '0'. One Asset is returned per stored format whose isNewFile is '0'.
     */
    public List<Asset> findActiveAssets(UserAccount userInfo) {
        List<Asset> assets = new ArrayList<>();
        Cursor c = null;
        String whereClauses = "Asset.userId=? and Asset.entranceId=? and " +
                "AssetFormat.assetSerialId = Asset.serialId and " +
                "AssetFormat.isNewFile = '0' and Asset.status='0'";
        try {
            c = db.query(assetTable + "," + formatTable, null, whereClauses, new String[] { userInfo.getUserId() ,userInfo.getAccessToken()}, null, null, null);
            if (c.moveToFirst()) {
                assets = cursorToAssets(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return assets;
    }

    /**
     * For serialIds [3, 7] the clause gains 'and (Asset.serialId=? or Asset.serialId=? ) ' and the
     * arguments are [userId, token, "3", "7"], in the order that matches the placeholders. An
     * empty list adds no serialId filter, so every active asset of the account is returned.
     */
    public List<Asset> findAssetsBySerialIds(UserAccount userInfo, List<Integer> serialIds) {
        List<String> pairStr = new ArrayList<>();
        pairStr.add(userInfo.getUserId());
        pairStr.add(userInfo.getAccessToken());
        String orClauses = "";
        for (int i =0; i<serialIds.size();i++) {
            orClauses += "Asset.serialId=? ";
            pairStr.add(String.valueOf(serialIds.get(i)));
            if (i != serialIds.size()-1) {
                orClauses += "or ";
            }
        }
        if (orClauses.length()>0) {
            orClauses = "and (" + orClauses + ") ";
        }

        List<Asset> assets = new ArrayList<>();
        Cursor c = null;
        String commandStr = "Asset.userId=? and Asset.entranceId=? " + orClauses + "and " +
                "AssetFormat.assetSerialId = Asset.serialId and " +
                "AssetFormat.isNewFile = '0' and Asset.status='0'";
        try {
            c = db.query(assetTable + "," + formatTable, null, commandStr, pairStr.toArray(new String[0]), null, null, null);
            if (c.moveToFirst()) {
                assets = cursorToAssets(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return assets;
    }

    /**
     * Complements findActiveAssets by matching any status other than '0'.
     */
    public List<Asset> findInactiveAssets(UserAccount userInfo) {
        List<Asset> assets = new ArrayList<>();
        Cursor c = null;
        String whereClauses = "Asset.userId=? and Asset.entranceId=? and " +
                "AssetFormat.assetSerialId = Asset.serialId and " +
                "AssetFormat.isNewFile = '0' and Asset.status != '0'";
        try {
            c = db.query(assetTable + "," + formatTable, null, whereClauses, new String[]{userInfo.getUserId(), userInfo.getAccessToken()}, null, null, null);
            if (c.moveToFirst()) {
                assets = cursorToAssets(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return assets;
    }

    /**
     * Keeps at most one entry from each of two groups, with the keys in each group checked in the
     * order written. The first key present with a non-null size wins, and the rest of that group
     * is dropped. For {epub+zip: 100, epub+zip+hej: 200, hej: 300, epub+lowhej+zip: 50} (names
     * without the application/ prefix) the result is {epub+zip: 100, hej: 300}. Keys outside both
     * groups never reach the result, and an empty input gives an empty map.
     */
    public final Map<String, Long> pickPreferredFormats(Map<String, Long> formatSizeMap) {

        HashMap<String, Long> result = new HashMap<String, Long>();
        // Pick one of the zip epub formats
        if (formatSizeMap.get("application/epub+zip") != null) {
            result.put("application/epub+zip", formatSizeMap.get("application/epub+zip"));
        } else if (formatSizeMap.get("application/epub+zip+phej") != null) {
            result.put("application/epub+zip+phej", formatSizeMap.get("application/epub+zip+phej"));
        } else if (formatSizeMap.get("application/epub+zip+hej") != null) {
            result.put("application/epub+zip+hej", formatSizeMap.get("application/epub+zip+hej"));
        }

        // Pick one of the hej formats
        if (formatSizeMap.get("application/epub+phej+zip") != null) {
            result.put("application/epub+phej+zip", formatSizeMap.get("application/epub+phej+zip"));
        } else if (formatSizeMap.get("application/epub+hej+zip") != null) {
            result.put("application/epub+hej+zip", formatSizeMap.get("application/epub+hej+zip"));
        } else if (formatSizeMap.get("application/hej") != null) {
            result.put("application/hej", formatSizeMap.get("application/hej"));
        } else if (formatSizeMap.get("application/epub+lowhej+zip") != null) {
            result.put("application/epub+lowhej+zip", formatSizeMap.get("application/epub+lowhej+zip"));
        }

        return result;
    }

    public boolean insert(Asset asset) {
        boolean result = false;
        try {
            ContentValues c = new ContentValues();
            c.put("userId", asset.getUserId());
            c.put("entranceId", asset.getEntranceId());
            c.put("uuid", asset.getUuid());
            c.put("id", asset.getId());
            c.put("type", asset.getType());
            c.put("title", asset.getTitle());
            c.put("author", asset.getAuthor());
            c.put("coverUrl", asset.getCoverUrl());
            c.put("coverSizeW", asset.getCoverSizeW());
            c.put("coverSizeH", asset.getCoverSizeH());
            c.put("renewDay", asset.getRenewDay());
            c.put("publishDate", asset.getPublishDate());
            c.put("startDate", asset.getStartDate());
            c.put("expireDate", asset.getExpireDate());
            c.put("refType", asset.getRefType());
            c.put("refId", asset.getRefId());
            c.put("publisher", asset.getPublisher());
            // The plain EPUB mimetype sets downloadEpubStatus to 0, and any mimetype containing
            // 'hej' sets downloadHejStatus to 0. A status with no matching format keeps the column
            // default of -1. For example, epub+zip together with epub+zip+phej sets both columns
            // to 0.
            for (Format f : asset.getFormats()) {
                if (f.getMimetype().equals("application/epub+zip")) {
                    c.put("downloadEpubStatus",0);
                } else if(f.getMimetype().contains("hej") || f.getMimetype().contains("phej")){
                    c.put("downloadHejStatus",0);
                }
            }

            // Save Asset
            int assetSerialId = (int) db.insert(assetTable, null, c);

            // db.insert returns the new rowid, which is serialId here, or -1 on failure. On
            // failure no formats are stored and the method returns false.
            if (assetSerialId != -1) {
                Map<String, Long> formatSizeMap = new HashMap<>();
                for (Format f : asset.getFormats()) {
                    formatSizeMap.put(f.getMimetype(), f.getSize());
                }

                // Remove non-preference format from formatSizeMap
                formatSizeMap = pickPreferredFormats(formatSizeMap);

                // Store formats
                AssetFormatDao formatStore = new AssetFormatDao();
                // Iterates the original list rather than the map, so a format is stored only when
                // its mimetype survived pickPreferredFormats. Formats sharing a kept mimetype are
                // each passed to insertOrUpdateFormat.
                for (Format f : asset.getFormats()) {
                    if (formatSizeMap.get(f.getMimetype()) != null) {
                        formatStore.insertOrUpdateFormat(assetSerialId, f);
                    }
                }
                // An exception from the insert or from format storage is caught and leaves result
                // false. An asset row written before the failure stays in the table.
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Counts rows matching all three keys and returns true for any nonzero count. String.valueOf
     * turns a null argument into the text "null", which is then matched literally. The statement
     * is closed in finally whether or not the query throws.
     */
    public boolean exists(String userId, String entranceId, String assetId) {
        String SQL = "select count(*) from " + assetTable + " where " +
                "id=? and  entranceId=? and userId=?";
        SQLiteStatement s = db.compileStatement(SQL);
        try {
            s.bindString(1, String.valueOf(assetId));
            s.bindString(2, String.valueOf(entranceId));
            s.bindString(3, String.valueOf(userId));
            long l = s.simpleQueryForLong();
            return l != 0;
        } finally {
            s.close();
        }
    }

    /**
     * Compares expireDate with the current time in whole seconds since the epoch, so expireDate
     * must be stored in seconds. A row whose expireDate equals now exactly is not yet marked.
     */
    public void markExpired(String entranceId, String userId) {
        // Assets past their expiry date should be marked 'expired'
        ContentValues values = new ContentValues();
        values.put("status",Asset.AssetStatus.EXPIRED.value);
        long now = System.currentTimeMillis()/1000;
        try {
            db.update(assetTable, values, "entranceId=? and userId=? and expireDate < ?", new String[] { entranceId, userId, Long.toString(now) });
        } finally {
            SQLiteDatabase.releaseMemory();
        }
    }

    /**
     * Only rows whose status is currently UNREADABLE change, so this has an effect only once that
     * status has been set for the account.
     */
    public void markReturned(String entranceId, String userId) {
        // Assets currently marked unreadable are marked returned
        ContentValues values = new ContentValues();
        values.put("status", Asset.AssetStatus.RETURNED.value);
        try {
            db.update(assetTable, values, "entranceId=? and userId=? and status=?", new String[] { entranceId, userId, String.valueOf(Asset.AssetStatus.UNREADABLE.value) });
        } finally {
            SQLiteDatabase.releaseMemory();
        }
    }

    /**
     * Every status except EXPIRED is overwritten, including active rows and rows already RETURNED,
     * which become UNREADABLE again.
     */
    public void markUnreadable(String entranceId, String userId) {
        // Assets not already marked expired are marked unreadable
        ContentValues values = new ContentValues();
        values.put("status", Asset.AssetStatus.UNREADABLE.value);
        try {
            db.update(assetTable, values, "entranceId=? and userId=? and status != ?", new String[]{entranceId, userId, String.valueOf(Asset.AssetStatus.EXPIRED.value)});
        } finally {
            SQLiteDatabase.releaseMemory();
        }
    }

    /**
     * Expects the cursor to be on its first row already, as each caller ensures with moveToFirst,
     * and reads getCount rows by advancing once per pass. The Format columns (mimetype,
     * downloadedItem, size, totalItemOrSize, lastReadTime) come from the Asset-AssetFormat join,
     * so this method needs such a cursor. Each row yields a separate Asset with exactly one
     * Format, so an asset with two stored formats appears twice.
     */
    public final List<Asset> cursorToAssets(Cursor cursor) {
        List<Asset> assets = new ArrayList<>();
        for (int i = 0; i < cursor.getCount(); i++) {
            Asset asset = new Asset();
            asset.setSerialId(cursor.getString(cursor.getColumnIndex("serialId")));
            asset.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
            asset.setEntranceId(cursor.getString(cursor.getColumnIndex("entranceId")));
            asset.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
            asset.setId(cursor.getString(cursor.getColumnIndex("id")));
            asset.setType(cursor.getString(cursor.getColumnIndex("type")));
            asset.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            asset.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
            asset.setCoverUrl(cursor.getString(cursor.getColumnIndex("coverUrl")));
            asset.setCoverSizeW(cursor.getString(cursor.getColumnIndex("coverSizeW")));
            asset.setCoverSizeH(cursor.getString(cursor.getColumnIndex("coverSizeH")));
            asset.setRenewDay(cursor.getInt(cursor.getColumnIndex("renewDay")));
            asset.setPublishDate(cursor.getString(cursor.getColumnIndex("publishDate")));
            asset.setStartDate(cursor.getLong(cursor.getColumnIndex("startDate")));
            asset.setExpireDate(cursor.getLong(cursor.getColumnIndex("expireDate")));
            asset.setRefType(cursor.getString(cursor.getColumnIndex("refType")));
            asset.setRefId(cursor.getString(cursor.getColumnIndex("refId")));
            asset.setPublisher(cursor.getString(cursor.getColumnIndex("publisher")));
            // Raw integers are mapped back to enum values through statusOfValue and typeOfValue.
            // Rows that were never updated hold the column defaults, -1 and 0.
            asset.setEpubDownloadStatus(Asset.DownloadStatus.statusOfValue(cursor.getInt(cursor.getColumnIndex("downloadEpubStatus"))));
            asset.setNonepubDownloadStatus(Asset.DownloadStatus.statusOfValue(cursor.getInt(cursor.getColumnIndex("downloadHejStatus"))));
            asset.setStatus(Asset.AssetStatus.typeOfValue(cursor.getInt(cursor.getColumnIndex("status"))));

            List<Format> formats = new ArrayList<>();
            Format format = new Format();
            format.setMimetype(cursor.getString(cursor.getColumnIndex("mimetype")));
            format.setDownloadedItem(cursor.getInt(cursor.getColumnIndex("downloadedItem")));
            format.setSize(cursor.getInt(cursor.getColumnIndex("size")));
            format.setTotalItemOrSize(cursor.getInt(cursor.getColumnIndex("totalItemOrSize")));
            format.setAssetSerialId(asset.getSerialId());
            format.setLastReadTime(cursor.getLong(cursor.getColumnIndex("lastReadTime")));
            formats.add(format);

            // formatString copies the single format's mimetype.
            asset.setFormatString(format.getMimetype());
            // Add asset to list
            cursor.moveToNext();
            asset.setFormats(formats);
            assets.add(asset);
        }
        return assets;
    }

    /**
     * Writes both download statuses for the row with this serialId. Both getters must return
     * non-null enums, because .value is read directly.
     */
    public void updateDownloadStatus(Asset asset) {
        ContentValues values = new ContentValues();
        values.put("downloadEpubStatus", asset.getEpubDownloadStatus().value);
        values.put("downloadHejStatus", asset.getNonepubDownloadStatus().value);
        db.update(assetTable, values, "serialId=?", new String[]{asset.getSerialId()});
    }

    /**
     * fieldName is used as the column name, so it must name an Asset column. fieldValue is stored
     * as text, and a serialId matching no row changes nothing.
     */
    public void updateField(String assetSerialId, String fieldName, String fieldValue){
        ContentValues values = new ContentValues();
        values.put(fieldName, fieldValue);
        try {
            db.update(assetTable, values, "serialId=?", new String[] { assetSerialId });
        } finally {
            SQLiteDatabase.releaseMemory();
        }
    }

    /**
     * Same single-column write, but it targets rows by uuid within one account's entranceId and
     * userId.
     */
    public void updateFieldByUuid(String uuid, String entranceId, String userId, String fieldName, String fieldValue){
        ContentValues values = new ContentValues();
        values.put(fieldName, fieldValue);
        try {
            db.update(assetTable, values, "uuid=? and entranceId=? and userId=?", new String[] { uuid,entranceId,userId });
        } finally {
            SQLiteDatabase.releaseMemory();
        }
    }

    /**
     * Overwrites only the descriptive and date columns. The ids, uuid, download statuses and
     * status stay as they were.
     */
    public  void updateAssetByUuid(String uuid, String entranceId, String userId,Asset asset) {
        ContentValues c = new ContentValues();
        c.put("type", asset.getType());
        c.put("title", asset.getTitle());
        c.put("author", asset.getAuthor());
        c.put("coverUrl", asset.getCoverUrl());
        c.put("coverSizeW", asset.getCoverSizeW());
        c.put("coverSizeH", asset.getCoverSizeH());
        c.put("renewDay", asset.getRenewDay());
        c.put("publishDate", asset.getPublishDate());
        c.put("startDate", asset.getStartDate());
        c.put("expireDate", asset.getExpireDate());
        c.put("refType", asset.getRefType());
        c.put("refId", asset.getRefId());
        c.put("publisher", asset.getPublisher());
        try {
            db.update(assetTable, c, "uuid=? and entranceId=? and userId=?", new String[] { uuid,entranceId,userId });
        } finally {
            SQLiteDatabase.releaseMemory();
        }
    }

}
