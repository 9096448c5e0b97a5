/*
 * Reads and writes label rows in the EDotBookLabel table of the database opened by DatabaseHelper.
 * A label is keyed by a book id, joined as "title;extra" when the extra value is non-empty, and by
 * media type and user. Its play position and chapter are kept in TransferDetail fields: seq maps
 * to progress, the book title to errorMessage, chapterTitle to taskId, the title column to
 * cachePath, mSeconds to totalBytes and chapterPosition to retryCount. Deletion only marks
 * syncStatus, and every find and exists query keeps only rows whose syncStatus is 'active'. Most
 * methods catch failures and report them as null or false, and release SQLite memory afterwards.
 */
package app.library;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.download.TransferDetail;
import sync.SyncStatus;
import org.sqlite.database.sqlite.SQLiteDatabase;
import database.DatabaseHelper;

public class LabelStore {

    public SQLiteDatabase db;

    public static final String tableName = "EDotBookLabel";

    public LabelStore() {
        db = DatabaseHelper.openDatabase();
    }

    /**
     * Marks the row with this seq and user as deleted and stamps the update time in epoch seconds
     * instead of removing it, so the active-only queries stop returning it. Failures are ignored.
     */
    public void markDeleted(String key, String userId) {
        try {
            java.util.Date now = new Date();
            ContentValues updated = new ContentValues();
            updated.put("syncStatus", SyncStatus.DELETED.getValue());
            updated.put("syncUpdateTime", now.getTime() / 1000l);
            db.update(tableName, updated, "seq=? and userId=?", new String[]{key, userId});
        } catch (Exception ex) {
        } finally {
            SQLiteDatabase.releaseMemory();
        }
    }

    /**
     * Returns the active labels of one chapter, ordered by chapter position and then by mSeconds.
     * Returns null, not an empty list, when nothing matches or the query fails.
     */
    public List<TransferDetail> findByChapter(String title, String mediaType, String extra, int chapterIndex, String userId) {
        List<TransferDetail> labels = null;
        String key = title;
        Cursor c = null;
        try {
            // The key is built the same way as in toContentValues, e.g. title "B1" with extra "v2"
            // gives "B1;v2", and "B1" alone when extra is null or empty.
            if (extra != null && extra.length() > 0) {
                key = title + ";" + extra;
            }
            c = db.query(tableName, null, "id=? and mediaType=? and chapterPosition=? and userId=? and syncStatus='active'", new String[]{key, mediaType, Integer.toString(chapterIndex), userId}, null, null, "chapterPosition, mSeconds");
            if (c.moveToFirst()) {
                labels = new ArrayList<TransferDetail>();
                // Reads exactly getCount rows, stepping the cursor once per pass.
                for (int i = 0; i < c.getCount(); i++) {
                    TransferDetail tt = new TransferDetail();
                    tt.setProgress(c.getInt(c.getColumnIndex("seq")));
                    // The book title passed in, not a column, fills errorMessage, and the extra
                    // value fills label; toContentValues later joins the two back into the id key.
                    tt.setErrorMessage(title);
                    tt.setTaskId(c.getString(c.getColumnIndex("chapterTitle")));
                    tt.setCachePath(c.getString(c.getColumnIndex("title")));
                    tt.setTotalBytes(c.getLong(c.getColumnIndex("mSeconds")));
                    tt.setRetryCount(c.getInt(c.getColumnIndex("chapterPosition")));
                    tt.setMediaType(mediaType);
                    tt.setLabel(extra);
                    labels.add(tt);
                    c.moveToNext();
                }
            }
        } catch (Exception ex) {
        } finally {
            if (c != null)
                c.close();
            SQLiteDatabase.releaseMemory();
        }
        return labels;
    }

    /**
     * Builds the columns written by insert and update; seq, title and syncStatus are not set here.
     */
    public final ContentValues toContentValues(TransferDetail d, String userId) {
        ContentValues labelValues = new ContentValues();

        String fn = d.getErrorMessage();
        String extra = d.getLabel();
        if (extra != null && extra.length() > 0)
            fn = fn + ";" + extra;
        labelValues.put("id", fn);
        labelValues.put("mSeconds", d.getTotalBytes());
        labelValues.put("chapterTitle", d.getTaskId());
        labelValues.put("chapterPosition", d.getRetryCount());
        labelValues.put("mediaType", d.getMediaType());
        labelValues.put("userId", userId);

        labelValues.put("syncCreateTime", d.getSyncCreateTime());
        labelValues.put("syncUpdateTime", d.getSyncUpdateTime());

        return labelValues;
    }

    /**
     * Returns true when a row id comes back, and false when the insert throws.
     */
    public boolean insert(TransferDetail dd, String userId) {
        ContentValues labelValues = toContentValues(dd, userId);
        try {
            if (db.insertOrThrow(tableName, null, labelValues) != -1)
                return true;
        } catch (Exception e) {
            e.getMessage();
        } finally {
            SQLiteDatabase.releaseMemory();
        }
        return false;
    }

    /**
     * Counts as a match only when every stored field and the user agree on an active row; any
     * failure also gives false.
     */
    public boolean exists(TransferDetail dd, String userId) {
        Cursor cur = null;
        try {
            String fn = dd.getErrorMessage();
            String extra = dd.getLabel();
            if (extra != null && extra.length() > 0)
                fn = fn + ";" + extra;
            cur = db.query(tableName, null, "id=? and mSeconds=? and chapterTitle=? and chapterPosition=? and mediaType=? and userId=? and syncStatus='active'", new String[]{
                    fn, String.valueOf(dd.getTotalBytes()), dd.getTaskId(), String.valueOf(dd.getRetryCount()), dd.getMediaType(), userId
            }, null, null, null);
            boolean result = false;
            if (cur.moveToFirst()) {
                result = true;
            }
            return result;
        } catch (Exception ex) {
            return false;
        } finally {
            if (cur != null)
                cur.close();
            SQLiteDatabase.releaseMemory();
        }
    }

    /**
     * Gives rows saved with no user to the user userId. Exceptions are not caught here.
     */
    public void assignUser(String userId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("userId", userId);
        try {
            db.update(tableName, contentValues, "userId IS NULL", null);
        } finally {
            SQLiteDatabase.releaseMemory();
        }
    }

    /**
     * Changes only the time and chapter title of the row found by seq (held in progress). Unlike
     * most methods here, it catches nothing and does not release memory.
     */
    public void updateTiming(TransferDetail tag, String userId) {
        ContentValues updated = new ContentValues();
        updated.put("mSeconds", tag.getTotalBytes());
        updated.put("chapterTitle", tag.getTaskId());
        db.update(tableName, updated, "seq=? and userId=?", new String[]{Integer.toString(tag.getProgress()), userId});
    }

    /**
     * Sets the row's display title, which is read back as cachePath.
     */
    public void updateTitle(String key, String title, String userId) {
        ContentValues updated = new ContentValues();
        updated.put("title", title);
        db.update(tableName, updated, "seq=? and userId=?", new String[]{key, userId});
    }

    /**
     * Rewrites the row found by seq and user, and returns true only when at least one row changed.
     */
    public boolean update(TransferDetail tag, String userId) {
        try {
            ContentValues updated = toContentValues(tag, userId);
            // Dropping id keeps the row's book key as it is, whatever title and extra the label
            // now holds.
            updated.remove("id");
            if (db.update(tableName, updated, "seq=? and userId=?", new String[]{Integer.toString(tag.getProgress()), userId}) > 0)
                return true;
        } catch (Exception e) {
            e.toString();
        } finally {
            SQLiteDatabase.releaseMemory();
        }
        return false;
    }

    /**
     * Works like findByChapter without the chapter filter, so it returns every active label of the
     * media item for the user, or null.
     */
    public List<TransferDetail> findByMedia(String title, String mediaType, String extra, String userId) {
        List<TransferDetail> labels = null;
        String key = title;
        Cursor c = null;
        try {
            if (extra != null && extra.length() > 0) {
                key = title + ";" + extra;
            }
            c = db.query(tableName, null, "id=? and mediaType=? and userId=? and syncStatus='active'", new String[]{key, mediaType, userId}, null, null, "chapterPosition, mSeconds");
            if (c.moveToFirst()) {
                labels = new ArrayList<TransferDetail>();
                for (int i = 0; i < c.getCount(); i++) {
                    TransferDetail tt = new TransferDetail();
                    tt.setProgress(c.getInt(c.getColumnIndex("seq")));
                    tt.setErrorMessage(title);
                    tt.setTaskId(c.getString(c.getColumnIndex("chapterTitle")));
                    tt.setCachePath(c.getString(c.getColumnIndex("title")));
                    tt.setTotalBytes(c.getLong(c.getColumnIndex("mSeconds")));
                    tt.setRetryCount(c.getInt(c.getColumnIndex("chapterPosition")));
                    tt.setMediaType(mediaType);
                    tt.setLabel(extra);
                    labels.add(tt);
                    c.moveToNext();
                }
            }
        } catch (Exception ex) {
        } finally {
            if (c != null)
                c.close();
            SQLiteDatabase.releaseMemory();
        }
        return labels;
    }
}
