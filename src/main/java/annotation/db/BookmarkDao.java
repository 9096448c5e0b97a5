/*
 * Stores bookmarks in a SQLite table and reads them back as Bookmark objects, keyed by book serial
 * id, spine id and node ratio. Constructing the object takes the shared database from
 * DatabaseHolder and creates the table if absent; every other method works on that database.
 * toValues and readBookmark convert between Bookmark objects and columns for the insert, update
 * and query methods. Deletion only sets the sync status and update time, and the sync times decide
 * which rows findPendingSync returns. The find, insert and update methods, except findPendingSync,
 * catch exceptions and report false, null or an empty list.
 */
package annotation.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.asset.store.DatabaseHolder;

import sync.SyncStatus;

import model.Bookmark;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookmarkDao {

    public final String tableName = "EbookCFIBookmarkDAO";

    /**
     * The composite primary key allows one row per book, spine item and node ratio, so inserting
     * the same triple again fails. syncStatus defaults to the value of SyncStatus.ACTIVE.
     */
    public final String createSql = "create table if not exists " + tableName + "(bookSerialId Integer not null," +
            " rationOfNode double default 0," +
            "labelName text," +
            "cfi text," +
            "spineId varchar(50),"+
            "spineIndex int default 0," +
            "status varchar(50)," +
            "chapterTitle varchar(200)," +
            "mediaType varchar(50)," +
            "userId varchar(200)," +
            "syncObjectId varchar(200)," +
            "syncCreateTime long default 0," +
            "syncUpdateTime long default 0," +
            "syncTime long default 0," +
            "syncStatus varchar(100) default '" + SyncStatus.ACTIVE.getValue() + "'," +
            "primary key(bookSerialId, spineId, rationOfNode));";

    public SQLiteDatabase database;

    public BookmarkDao(){
        // Running the create statement on every construction is harmless because of "if not
        // exists".
        database = DatabaseHolder.getDatabase();
        database.execSQL(createSql);
    }

    /**
     * Marks every row of the book as deleted without removing it. The update time is stored in
     * seconds; for example, 12,345,678 ms becomes 12345.
     */
    public void markDeletedById(String serialId)
    {
        Date now = new Date();
        ContentValues values = new ContentValues();
        values.put("syncStatus", SyncStatus.DELETED.getValue());
        values.put("syncUpdateTime", now.getTime() / 1000);
        database.update(tableName, values, "bookSerialId=?", new String[]{serialId});
    }

    public void markDeletedByBookmark(Bookmark bookmark)
    {
        Date now = new Date();
        ContentValues values = new ContentValues();
        values.put("syncStatus", SyncStatus.DELETED.getValue());
        values.put("syncUpdateTime", now.getTime() / 1000);
        // Matches the three primary-key columns, so at most one row changes; the ratio is bound as
        // its Java decimal text, such as "0.5".
        String whereClause = "bookSerialId=? and spineId=? and rationOfNode=?";
        String[] whereArgs = new String[]{bookmark.getBookSerialId(), bookmark.getSpineId(), String.valueOf(bookmark.getRationOfNode())};
        database.update(tableName, values, whereClause, whereArgs);
    }

    public List<Bookmark> findActiveBySerialId(String serialId) {
        Cursor cursor = null;
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        try {
            SQLiteDatabase db = database;
            // Compares against the literal 'active', so rows marked deleted are skipped.
            cursor = db.query(tableName, null, "bookSerialId=? and syncStatus='active'", new String[]{serialId}, null, null, null);

            // moveToFirst is false for an empty result, which leaves the list empty; if an
            // exception occurs, the rows read so far are returned.
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                for (int i = 0; i < count; ++i) {
                    Bookmark bookmark = readBookmark(cursor);
                    bookmarks.add(bookmark);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.toString();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.releaseMemory();
        }
        return bookmarks;
    }

    public List<Bookmark> findPendingSync(String serialId, String userId){
        Cursor cursor = null;
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        try {
            SQLiteDatabase db = database;
            // Selects rows updated at or after their last sync time, so equal times still count as
            // pending. Only userId is filtered, and deleted rows are included because syncStatus
            // is not checked.
            cursor = db.query(tableName, null, "userId=? and syncUpdateTime >= syncTime", new String[]{userId}, null, null, null);

            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                for (int i = 0; i < count; ++i) {
                    Bookmark bookmark = readBookmark(cursor);
                    bookmarks.add(bookmark);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Calls the static releaseMemory of the org.sqlite SQLiteDatabase class, not the
            // instance method. Query errors are not caught here and reach the caller.
            org.sqlite.database.sqlite.SQLiteDatabase.releaseMemory();
        }
        return bookmarks;
    }


    public Bookmark findBySyncObjectId(String serialId, String objectId) {
        Cursor cursor = null;
        Bookmark bookmark = null;
        try {
            SQLiteDatabase db = database;
            cursor = db.query(tableName, null, "bookSerialId=? and syncObjectId=?", new String[]{serialId, objectId}, null, null, null);

            // The cursor never advances, so the loop re-reads the first matching row and returns
            // it; the result is null when nothing matches or the query throws.
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                for (int i = 0; i < count; ++i) {
                    bookmark = readBookmark(cursor);
                }
            }
        } catch (Exception e) {
            e.toString();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.releaseMemory();
        }
        return bookmark;
    }




    /**
     * syncObjectId is not put here, so a plain insert leaves that column null.
     */
    public final ContentValues toValues(Bookmark value){
        ContentValues values = new ContentValues();
        values.put("bookSerialId", value.getBookSerialId());
        values.put("rationOfNode", Double.valueOf(value.getRationOfNode()));
        values.put("labelName", value.getLabelName());

        values.put("cfi", value.getCfi());
        values.put("spineId", value.getSpineId());
        values.put("spineIndex", Integer.valueOf(value.getSpineIndex()));
        values.put("status", value.getStatus());
        values.put("chapterTitle", value.getChapterTitle());
        values.put("mediaType", value.getMediaType());

        values.put("userId", value.getUserId());
        values.put("syncCreateTime", value.getSyncCreateTime());
        values.put("syncUpdateTime", value.getSyncUpdateTime());
        values.put("syncTime", value.getSyncTime());
        values.put("syncStatus", value.getSyncStatus().getValue());
        return values;
    }

    public boolean insertBookmark(Bookmark bookmark) {
        boolean success = false;

        try{
           ContentValues values = toValues(bookmark);

           // insertOrThrow raises on a primary-key conflict, and the catch turns that into false.
           long val = database.insertOrThrow(this.tableName, null, values);

           if (val != -1) {
               success = true;
           }
       }catch (Exception e){
           e.toString();
       } finally {
           database.releaseMemory();
       }
       return success;
    }

    public boolean updateBookmark(Bookmark value) {
        boolean success = false;

        try{
            // Only the label and sync fields change; location columns such as cfi and chapterTitle
            // keep their stored values.
            ContentValues values = new ContentValues();
            values.put("labelName", value.getLabelName());
            values.put("syncUpdateTime", value.getSyncUpdateTime());
            values.put("syncTime", value.getSyncTime());
            values.put("syncStatus", value.getSyncStatus().getValue());
            // An empty sync object id is skipped, so an id already stored is not cleared.
            if (!TextUtils.isEmpty(value.getSyncObjectId()))
                values.put("syncObjectId", value.getSyncObjectId());

            long val = database.update(this.tableName, values, "bookSerialId=? and spineId=? and rationOfNode=?",
                    new String[]{ value.getBookSerialId(), value.getSpineId(), String.valueOf(value.getRationOfNode())});
            // True only if at least one row matched the key triple.
            if (val > 0) {
                success = true;
            }
        }catch (Exception e){
            e.toString();
        } finally {
            database.releaseMemory();
        }
        return success;
    }

    public boolean updateBookmarkExceptId(Bookmark value) {
        boolean success = false;

        try{
            // Rewrites every mapped column except bookSerialId. spineId and rationOfNode are set
            // to the same values the where clause matches, so the key stays unchanged.
            ContentValues values = toValues(value);
            values.remove("bookSerialId");

            if (!TextUtils.isEmpty(value.getSyncObjectId()))
                values.put("syncObjectId", value.getSyncObjectId());

            long val = database.update(this.tableName, values, "bookSerialId=? and spineId=? and rationOfNode=?",
                    new String[]{value.getBookSerialId(), value.getSpineId(), String.valueOf(value.getRationOfNode())});
            if (val > 0) {
                success = true;
            }
        }catch (Exception e){
            e.toString();
        } finally {
            database.releaseMemory();
        }
        return success;
    }



    /**
     * Columns are found by name, so their order in the table does not matter. The cursor must
     * already be on a row, and the caller moves it.
     */
    public final Bookmark readBookmark(Cursor cursor)
    {
        Bookmark bookmark = new Bookmark();

        bookmark.bookSerialId = cursor.getString(cursor.getColumnIndex("bookSerialId"));
        bookmark.labelName = cursor.getString(cursor.getColumnIndex("labelName"));
        bookmark.rationOfNode = cursor.getDouble(cursor.getColumnIndex("rationOfNode"));
        bookmark.userId = cursor.getString(cursor.getColumnIndex("userId"));
        bookmark.mediaType = cursor.getString(cursor.getColumnIndex("mediaType"));

        bookmark.cfi = cursor.getString(cursor.getColumnIndex("cfi"));
        bookmark.spineId = cursor.getString(cursor.getColumnIndex("spineId"));
        bookmark.spineIndex = cursor.getInt(cursor.getColumnIndex("spineIndex"));

        bookmark.status = cursor.getString(cursor.getColumnIndex("status"));
        bookmark.chapterTitle = cursor.getString(cursor.getColumnIndex("chapterTitle"));

        bookmark.syncObjectId = cursor.getString(cursor.getColumnIndex("syncObjectId"));
        bookmark.syncCreateTime = cursor.getLong(cursor.getColumnIndex("syncCreateTime"));
        bookmark.syncUpdateTime = cursor.getLong(cursor.getColumnIndex("syncUpdateTime"));
        bookmark.syncTime = cursor.getLong(cursor.getColumnIndex("syncTime"));
        // The stored status text is mapped back through SyncStatus.getStatus.
        bookmark.syncStatus = SyncStatus.getStatus(cursor.getString(cursor.getColumnIndex("syncStatus")));
        return bookmark;
    }
}
