/*
 * Keeps book label rows in the EDotBookLabel SQLite table and maps each row to and from a
 * TransferDetail, whose fields carry the label columns: errorMessage holds id, note holds userId,
 * retryCount holds chapterPosition, totalBytes holds mSeconds, taskId holds chapterTitle and
 * cachePath holds title. No method here removes rows: markDeleted and update only rewrite
 * syncStatus and the sync timestamps, and readers pick the newest row by syncUpdateTime. Each
 * database call is followed by SQLiteDatabase.releaseMemory in a finally block, and every method
 * except getLabelsToSync and fromCursor catches exceptions, returning an empty list, null or
 * false.
 */
package label;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.download.TransferDetail;
import database.DatabaseHelper;
import sync.SyncStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteConstraintException;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class BookLabelDao {

    /**
     * Opened once in the constructor and shared by every method of the instance.
     */
    public SQLiteDatabase database = null;
    public final String tableName = "EDotBookLabel";

    public BookLabelDao() {
        database = DatabaseHelper.openDatabase();
    }

    /**
     * Marks a label as deleted by setting syncStatus to DELETED and syncUpdateTime to the current
     * time in seconds, for example 1,700,000,000,123 ms becomes 1,700,000,000. It touches every
     * row that matches id, mediaType and userId, whatever its chapter position, and any failure is
     * swallowed.
     */
    public void markDeleted(TransferDetail taskInfo) {
        try {
            Date now = new Date();
            ContentValues cv = new ContentValues();
            cv.put("syncStatus", SyncStatus.DELETED.getValue());
            cv.put("syncUpdateTime", now.getTime() / 1000);

            database.update(tableName, cv , "id=? and mediaType=? and userId=?", new String[] {
                    taskInfo.getErrorMessage(),
                    taskInfo.getMediaType(),
                    taskInfo.getNote()});
        } catch (Exception ex) {
            ex.toString();
        } finally {
            SQLiteDatabase.releaseMemory();
        }
    }

    /**
     * Returns the chapter positions whose newest row for this id is active, across all users and
     * media types. Example: rows (pos 3, deleted, t=20), (pos 3, active, t=10) and (pos 5, active,
     * t=5) give [5], because pos 3 is first seen as deleted and its older active row is then
     * skipped.
     */
    public List<String> getActiveChapterPositions(String id) {
        List<String> ret = new ArrayList<String>();
        List<String> chapters = new ArrayList<String>();
        Cursor c = null;
        try {
            c = database.query(tableName, new String[]{"chapterPosition", "syncStatus"}, "id=?", new String[]{id}, null, null, "syncUpdateTime desc");
            if (c.moveToFirst()) {
                // Rows are newest first, so only the latest status of each chapter position counts
                for (int i = 0; i < c.getCount(); i++) {
                    String chapPos = c.getString(0);
                    String syncStatus = c.getString(1);
                    if (!chapters.contains(chapPos)) {
                        chapters.add(chapPos);
                        if (syncStatus.equals(SyncStatus.ACTIVE.getValue())) {
                            ret.add(chapPos);
                        }
                    }
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            // On failure, the positions gathered so far are still returned.
            e.toString();
        } finally {
            if (c != null) {
                c.close();
            }

            SQLiteDatabase.releaseMemory();
        }
        return ret;
    }

    /**
     * Returns the user's rows whose syncUpdateTime is not older than syncTime, meaning they were
     * changed at or after their last sync; equal times count. Unlike the other queries, exceptions
     * reach the caller, but the cursor is still closed.
     */
    public List<TransferDetail> getLabelsToSync(String id, String userId) {
        List<TransferDetail> ret = new ArrayList<TransferDetail>();
        Cursor c = null;
        try {
            c = database.query(tableName, null, "userId=? and syncUpdateTime >= syncTime", new String[]{userId}, null, null, null);
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {
                    ret.add(fromCursor(c));
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return ret;
    }

    /**
     * Returns the row with this id and syncObjectId, or null when there is none or the query
     * fails.
     */
    public TransferDetail findBySyncObjectId(String id, String syncObjectId) {
        TransferDetail ret = null;
        Cursor c = null;
        try {
            c = database.query(tableName, null, "id=? and syncObjectId=?", new String[]{id, syncObjectId}, null, null, null);
            if (c.moveToFirst()) {
                c.getCount();
                for (int i = 0; i < c.getCount(); i++) {
                    ret = fromCursor(c);
                }
            }
        } catch (Exception e) {
            e.toString();
        } finally {
            if (c != null) {
                c.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return ret;
    }

    /**
     * The syncUpdateTime desc order with a limit of "1" returns only the latest active row for id,
     * mediaType and userId, or null when there is none.
     */
    public TransferDetail findActive(String id, String mediaType, String userId) {
        TransferDetail ret = null;
        Cursor c = null;
        try {
            c = database.query(tableName, null, "id=? and mediaType=? and userId=? and syncStatus='active' ", new String[]{id, mediaType, userId}, null, null, "syncUpdateTime desc", "1");
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {
                    ret = fromCursor(c);
                }
            }
        } catch (Exception e) {
            e.toString();
        } finally {
            if (c != null) {
                c.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return ret;
    }

    /**
     * Returns true only when SQLite reports a positive row id. A constraint failure, such as a
     * duplicate key, returns false without a trace. A null syncObjectId is left out, so the column
     * takes the table's default.
     */
    public boolean insert(TransferDetail bl) {
        boolean ret = false;

        ContentValues cv = new ContentValues();
        cv.put("id", bl.getErrorMessage());
        cv.put("chapterTitle", bl.getTaskId());
        cv.put("title", bl.getCachePath());
        cv.put("mSeconds", bl.getTotalBytes());
        cv.put("chapterPosition", bl.getRetryCount());
        cv.put("mediaType", bl.getMediaType());
        cv.put("userId", bl.getNote());
        cv.put("syncCreateTime", bl.getSyncCreateTime());
        cv.put("syncUpdateTime", bl.getSyncUpdateTime());
        cv.put("syncTime", bl.getSyncTime());
        cv.put("syncStatus", bl.getSyncStatus().getValue());

        if(bl.getSyncObjectId() != null) {
            cv.put("syncObjectId", bl.getSyncObjectId());
        }

        try {
            long rowId = database.insert(tableName, null, cv);
            if (rowId > 0) {
                ret = true;
            }
        } catch (Exception ex) {
            if(ex instanceof SQLiteConstraintException) {
                // duplicate rows are ignored
            } else {
                ex.toString();
            }
        } finally {
            SQLiteDatabase.releaseMemory();
        }
        cv.clear();

        return ret;
    }

    /**
     * Rewrites the sync fields of rows that match all five key columns. The numeric keys are bound
     * as strings, so retryCount 3 becomes "3". Returns true when at least one row changed and
     * false on failure.
     */
    public boolean update(TransferDetail bl) {
        boolean ret = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("syncUpdateTime", bl.getSyncUpdateTime());
            cv.put("syncTime", bl.getSyncTime());
            cv.put("syncStatus", bl.getSyncStatus().getValue());
            // Only a non-empty syncObjectId is written, so an empty value never erases a stored
            // one.
            if(!TextUtils.isEmpty(bl.getSyncObjectId())) {
                cv.put("syncObjectId", bl.getSyncObjectId());
            }

            int retCount = database.update(tableName, cv, "id=? and mediaType=? and userId=? and chapterPosition=? and mSeconds=?"
                    , new String[] {
                            bl.getErrorMessage(),
                            bl.getMediaType(),
                            bl.getNote(),
                            String.valueOf(bl.getRetryCount()),
                            String.valueOf(bl.getTotalBytes())});
            if(retCount > 0) {
                bl.getErrorMessage();

                ret = true;
            }

        } catch (Exception e) {
            e.toString();
        } finally {
            SQLiteDatabase.releaseMemory();
        }
        return ret;
    }

    /**
     * Reads every column by name, so the cursor must come from a query with a null projection, as
     * all callers here use. The status text is turned back into a SyncStatus.
     */
    public final TransferDetail fromCursor(Cursor c) {
        TransferDetail bl = new TransferDetail();
        bl.errorMessage = c.getString(c.getColumnIndex("id"));
        bl.taskId = c.getString(c.getColumnIndex("chapterTitle"));
        bl.retryCount = c.getInt(c.getColumnIndex("chapterPosition"));
        bl.cachePath = c.getString(c.getColumnIndex("title"));
        bl.totalBytes = c.getLong(c.getColumnIndex("mSeconds"));
        bl.mediaType = c.getString(c.getColumnIndex("mediaType"));
        bl.note = c.getString(c.getColumnIndex("userId"));
        bl.syncObjectId = c.getString(c.getColumnIndex("syncObjectId"));
        bl.syncCreateTime = c.getLong(c.getColumnIndex("syncCreateTime"));
        bl.syncUpdateTime = c.getLong(c.getColumnIndex("syncUpdateTime"));
        bl.syncTime = c.getLong(c.getColumnIndex("syncTime"));
        bl.syncStatus = SyncStatus.getStatus(c.getString(c.getColumnIndex("syncStatus")));
        return bl;
    }
}
