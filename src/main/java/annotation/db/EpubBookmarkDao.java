/*
 * Stores EPUB bookmarks in one SQLite table keyed by book serial id, spine id and CFI, along with
 * the sync fields that a sync pass reads back. The constructor takes the shared database and
 * creates the table. Reads then turn rows into Bookmark objects through cursorToBookmark, and
 * writes build ContentValues through toContentValues or by hand. Updates and soft deletes find a
 * single row with keyWhere and keyArgs, which must always be used together. Most read and write
 * methods end by releasing spare SQLite memory in a finally block.
 */
package annotation.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import model.Bookmark;
import app.asset.store.DatabaseHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sync.SyncStatus;

public class EpubBookmarkDao {
    /**
     * Shared connection from DatabaseHolder; every method runs on it, so all instances of this
     * class work on the same table.
     */
    public SQLiteDatabase database;
    public final String tableName = "EpubCFIBookmarkDAO";
    /**
     * The composite primary key makes a second insert with the same book, spine id and CFI fail.
     * cfi has no not-null constraint, which is why the key lookups treat a null CFI separately.
     * syncStatus starts at the ACTIVE value when an insert leaves it out.
     */
    public final String createTableSql = "create table if not exists " + tableName + "(" +
                                "bookSerialId Integer not null, " +
                                "cfi text," +
                                "chapterTitle varchar(200)," +
                                "status varchar(50)," +
                                "spineId varchar(50)," +
                                "spineIndex int default 0," +
                                "labelName text," +
                                "mediaType varchar(50)," +
                                "userId varchar(200)," +
                                "syncObjectId varchar(200)," +
                                "syncCreateTime long default 0," +
                                "syncUpdateTime long default 0," +
                                "syncTime long default 0," +
                                "syncStatus varchar(100) default '"+ SyncStatus.ACTIVE.getValue() +"'," +
                                "primary key(bookSerialId, spineId, cfi)" +
                            ");";

    /**
     * Runs the create statement on every construction; "if not exists" makes repeat runs leave an
     * existing table and its rows alone.
     */
    public EpubBookmarkDao() {
        database = DatabaseHolder.getDatabase();
        database.execSQL(createTableSql);
    }

    // Soft delete: rows are only flagged as deleted so the change can be synced.
    public void deleteByBookSerialId(String bookSerialId) {
        // The update time is stored in whole seconds: a clock value of 5,500 ms becomes 5.
        Date now = new Date();
        ContentValues values = new ContentValues();

        values.put("syncStatus", SyncStatus.DELETED.getValue());
        values.put("syncUpdateTime", now.getTime() / 1000L);

        // Matches every row of the book whatever its spine or CFI, including rows already deleted,
        // whose update time is refreshed again.
        database.update(tableName, values, "bookSerialId=?", new String[]{bookSerialId});
    }

    /**
     * Marks one bookmark deleted, found by its full key; if no row matches, nothing changes and no
     * error is reported.
     */
    public void deleteBookmark(Bookmark bookmark) {
        Date now = new Date();
        ContentValues values = new ContentValues();

        values.put("syncStatus", SyncStatus.DELETED.getValue());
        // With syncUpdateTime at the current second, the row passes the syncUpdateTime >= syncTime
        // test in getBookmarksToSync as long as its syncTime is not later.
        values.put("syncUpdateTime", now.getTime() / 1000L);

        // A null CFI is matched against a stored SQL NULL.
        database.update(tableName, values, keyWhere(bookmark), keyArgs(bookmark));
    }

    /**
     * Returns the book's bookmarks whose syncStatus column holds the literal text 'active'. The
     * list is empty if none match, or if the query throws, because the catch block discards the
     * exception.
     */
    public List<Bookmark> getActiveBookmarks(String bookSerialId) {
        Cursor cursor = null;
        List<Bookmark> results = new ArrayList<>();

        try {
            cursor = database.query(tableName, null, "bookSerialId=? and syncStatus='active'", new String[]{bookSerialId}, null, null, null);

            // moveToFirst returns false for an empty result, so the loop is skipped; otherwise it
            // reads getCount rows, advancing once after each read.
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    results.add(cursorToBookmark(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.toString();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            // Runs after the cursor is closed on both the success and the failure path.
            SQLiteDatabase.releaseMemory();
        }

        return results;
    }

    /**
     * Selects the user's rows whose last local change is not older than the last sync,
     * soft-deleted rows included, so deletions are returned as well. Example: syncUpdateTime 120
     * with syncTime 100 qualifies, equal values 100 and 100 qualify, and 90 with 100 does not.
     */
    public List<Bookmark> getBookmarksToSync(String bookSerialId, String userId) {
        Cursor cursor = null;
        List<Bookmark> results = new ArrayList<Bookmark>();

        try {
            cursor = database.query(tableName, null, "userId=? and syncUpdateTime >= syncTime", new String[]{userId}, null, null, null);

            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    results.add(cursorToBookmark(cursor));
                    cursor.moveToNext();
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

            org.sqlite.database.sqlite.SQLiteDatabase.releaseMemory();
        }

        return results;
    }

    /**
     * Looks up a bookmark of the book by its sync object id; returns null when no row matches or
     * the query throws.
     */
    public Bookmark findBookmark(String bookSerialId, String syncObjectId) {
        Cursor cursor = null;
        Bookmark bookmark = null;

        try {
            cursor = database.query(tableName, null, "bookSerialId=? and syncObjectId=?", new String[]{bookSerialId, syncObjectId}, null, null, null);

            if (cursor.moveToFirst()) {
                cursor.getCount();

                for (int i = 0; i < cursor.getCount(); i++) {
                    bookmark = cursorToBookmark(cursor);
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

        return bookmark;
    }

    /**
     * Inserts every column from toContentValues. insertOrThrow raises on a key clash; the catch
     * turns that into false and leaves the stored row untouched. A null sync status makes
     * toContentValues throw, which also gives false.
     */
    public boolean insertBookmark(Bookmark bookmark) {
        boolean success = false;
        long result = 0;

        try {
            ContentValues values = toContentValues(bookmark);
            result = database.insertOrThrow(tableName, null, values);
            // A -1 row id signals failure without an exception.
            success = result != -1;
        } catch (Exception e) {
            e.toString();
        } finally {
            SQLiteDatabase.releaseMemory();
        }

        return success;
    }

    /**
     * Changes only the label and the three sync fields of the row found by the full key, and
     * returns true when at least one row was updated. The sync times come from the bookmark as
     * they are and are not stamped here.
     */
    public boolean updateBookmarkLabel(Bookmark bookmark) {
        boolean success = false;
        long result = 0;

        try {
            ContentValues values = new ContentValues();
            values.put("labelName", bookmark.getLabelName());
            values.put("syncUpdateTime", bookmark.getSyncUpdateTime());
            values.put("syncTime", bookmark.getSyncTime());
            values.put("syncStatus", bookmark.getSyncStatus().getValue());

            // A null or empty syncObjectId leaves the stored id in place, so a bookmark object
            // without an id cannot erase one already saved.
            if (!TextUtils.isEmpty(bookmark.getSyncObjectId())) {
                values.put("syncObjectId", bookmark.getSyncObjectId());
            }

            result = database.update(tableName, values, keyWhere(bookmark), keyArgs(bookmark));

            success = result > 0;
        } catch (Exception e) {
            e.toString();
        } finally {
            SQLiteDatabase.releaseMemory();
        }

        return success;
    }

    /**
     * Rewrites every column that toContentValues fills except bookSerialId, on the row found by
     * the full key. spineId and cfi are written too, but with the same values the where clause
     * matched, so the key does not change.
     */
    public boolean updateBookmark(Bookmark bookmark) {
        boolean success = false;
        long result = 0;

        try {
            ContentValues values = toContentValues(bookmark);
            values.remove("bookSerialId");

            // toContentValues never puts syncObjectId, so this is the only place a full update
            // sets it; an empty value keeps the stored id.
            if (!TextUtils.isEmpty(bookmark.getSyncObjectId())) {
                values.put("syncObjectId", bookmark.getSyncObjectId());
            }

            result = database.update(tableName, values, keyWhere(bookmark), keyArgs(bookmark));

            success = result > 0;
        } catch (Exception e) {
            e.toString();
        } finally {
            SQLiteDatabase.releaseMemory();
        }

        return success;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must position it first. Columns
     * are found by name, which relies on the queries selecting all columns through a null
     * projection.
     */
    public final Bookmark cursorToBookmark(Cursor cursor) {
        Bookmark bookmark = new Bookmark();
        bookmark.bookSerialId = cursor.getString(cursor.getColumnIndex("bookSerialId"));
        bookmark.labelName = cursor.getString(cursor.getColumnIndex("labelName"));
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
        // The stored text is mapped back to a SyncStatus through SyncStatus.getStatus.
        bookmark.syncStatus = SyncStatus.getStatus(cursor.getString(cursor.getColumnIndex("syncStatus")));
        return bookmark;
    }

    /**
     * Builds the column map for a full insert or update. syncObjectId is not included, so an
     * insert leaves it NULL. getSyncStatus() must be non-null, because its value is read directly.
     */
    public final ContentValues toContentValues(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("bookSerialId", bookmark.getBookSerialId());
        values.put("labelName", bookmark.getLabelName());
        values.put("cfi", (bookmark.getCfi() != null) ? bookmark.getCfi() : null);
        values.put("spineId", bookmark.getSpineId());
        values.put("spineIndex", bookmark.getSpineIndex());
        values.put("status", bookmark.getStatus());
        values.put("chapterTitle", bookmark.getChapterTitle());
        values.put("mediaType", bookmark.getMediaType());
        values.put("userId", bookmark.getUserId());
        values.put("syncCreateTime", bookmark.getSyncCreateTime());
        values.put("syncUpdateTime", bookmark.getSyncUpdateTime());
        values.put("syncTime", bookmark.getSyncTime());
        values.put("syncStatus", bookmark.getSyncStatus().getValue());
        return values;
    }

    /**
     * In SQL, cfi=? cannot match a NULL, since NULL = NULL is not true, so a null CFI needs an "is
     * null" test instead.
     */
    private String keyWhere(Bookmark bookmark) {
        return (bookmark.getCfi() == null)
                ? "bookSerialId=? and spineId=? and cfi is null"
                : "bookSerialId=? and spineId=? and cfi=?";
    }

    /**
     * Gives two arguments when the CFI is null and three otherwise, matching the placeholders that
     * keyWhere returns for the same bookmark.
     */
    private String[] keyArgs(Bookmark bookmark) {
        return (bookmark.getCfi() == null)
                ? new String[]{bookmark.getBookSerialId(), bookmark.getSpineId()}
                : new String[]{bookmark.getBookSerialId(), bookmark.getSpineId(), bookmark.getCfi()};
    }

}
