/*
 * Stores reading annotations for books in an SQLite table and converts rows to and from Annotation
 * objects. Each instance creates the table on construction, using the database handed out by
 * DatabaseHolder; callers then insert, update, delete and query rows keyed by book serial id, item
 * id and rangy id. Every query fills Annotation objects with the same column-to-field mapping.
 * insertAnnotation writes those fields back to the same columns, except that the book and item ids
 * come from its arguments, so a new column needs changes on both sides. Every method except
 * deleteAnnotation catches database errors and reports them only through its return value.
 */
package app.reading.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import app.asset.store.DatabaseHolder;
import annotation.Annotation;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the EpubExAnnotation table. Read errors are swallowed, so callers get an empty list,
 * null or false.
 */
public class AnnotationDao {
    public final String tableName = "EpubExAnnotation";
    /**
     * Taken from DatabaseHolder when the object is built and shared by every method. It must stay
     * declared above the initializer block: field initializers and that block run in text order,
     * and the block would otherwise call execSQL on null.
     */
    public SQLiteDatabase database = DatabaseHolder.getDatabase();

    /**
     * The primary key includes updateTime, so one book, item and rangy id can hold several rows
     * that differ only in updateTime. Methods that match only on those three ids touch all such
     * rows. syncStatus defaults to the string '0', the value every unsynced query below matches.
     * The foreign key ties rows to Asset.serialId with cascading delete, which SQLite applies only
     * when foreign key enforcement is on for the connection.
     */
    public final String createTableSql = "create table if not exists "+tableName+"(" +
            "bookSerialId Integer not null, " +
            "itemId varchar(100) not null," +
            "rangyId varchar(100) not null," +
            "updateTime datetime not null," +
            "selectText text not null," +
            "noteText text null," +
            "color text null," +
            "annoType varchar(10) not null," +
            "syncObjectId varchar(200)," +
            "syncCreateTime long default 0," +
            "syncUpdateTime long default 0," +
            "syncTime long default 0," +
            "syncStatus varchar(10) default '0',"+
            "primary key(bookSerialId,itemId,rangyId,updateTime)," +
            "FOREIGN KEY(bookSerialId) REFERENCES Asset(serialId) ON DELETE CASCADE" +
            ");";

    {
        // Runs on every construction. Thanks to "if not exists", later runs do nothing, but it
        // also means a schema change here leaves a table that already exists unchanged.
        database.execSQL(createTableSql);
    }

    /**
     * Removes every row for the three ids, whatever its updateTime. This method has no catch, so a
     * database error reaches the caller. In that case the transaction ends without being marked
     * successful, which rolls the delete back.
     */
    public void deleteAnnotation(String bookSerialId, String itemId, String rangyId) {
        database.beginTransaction();
        try {
            String whereClause = "bookSerialId=? and itemId=? and rangyId=?";
            database.delete(tableName, whereClause,new String[] {bookSerialId, itemId, rangyId});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // SQLiteDatabase.releaseMemory asks SQLite to free memory it is not using; every
            // method calls it in its finally block, so it runs whether the work succeeds or fails.
            SQLiteDatabase.releaseMemory();
        }
    }

    /**
     * Clears the table for every book at once; any error is caught and ignored, and the caller
     * gets no result either way.
     */
    public void deleteAll() {
        try {
            database.delete(tableName, null, null);
        } catch (Exception e) {
            e.toString();
        } finally {
            SQLiteDatabase.releaseMemory();
        }
    }

    /**
     * Returns true as soon as one row for the book has syncStatus '0' and a NULL noteText. The
     * cursor fetches every column, but only whether it has a first row matters. A noteText holding
     * an empty string is not NULL, so that row does not count.
     */
    public boolean hasUnsyncedWithoutNote(String bookSerialId) {
        boolean b = false;
        Cursor cursor = null;
        try{
            String whereClause = "bookSerialId=? and syncStatus=? and noteText is null";
            String[] whereArgs = {bookSerialId, "0"};
            cursor = database.query(tableName, null, whereClause, whereArgs, null, null, null);
            if(cursor.moveToFirst()) {
                b = true;
            }
        }catch (Exception e) {
            e.getMessage();
        }finally{
            if(cursor != null){
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return b;
    }

    /**
     * Same check as hasUnsyncedWithoutNote, but the missing value tested is a NULL color column.
     */
    public boolean hasUnsyncedWithoutColor(String bookSerialId) {
        boolean b = false;
        Cursor cursor = null;
        try{
            String whereClause = "bookSerialId=? and syncStatus=? and color is null";
            String[] whereArgs = {bookSerialId, "0"};
            cursor = database.query(tableName, null, whereClause, whereArgs, null, null, null);
            if(cursor.moveToFirst()) {
                b = true;
            }
        }catch (Exception e) {
            e.getMessage();
        }finally{
            if(cursor != null){
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return b;
    }

    /**
     * Collects the book's rows whose syncStatus is '0', ordered by itemId and then updateTime. An
     * empty result gives an empty list. If an exception occurs part-way through, the rows mapped
     * before it stay in the returned list.
     */
    public List<Annotation> getUnsyncedAnnotations(String bookSerialId) {
        List<Annotation> list = new ArrayList<Annotation>();
        Cursor cursor = null;
        try{
            String whereClause = "bookSerialId=? and syncStatus=?";
            String[] whereArgs = {bookSerialId, "0"};
            cursor = database.query(tableName, null, whereClause, whereArgs, null, null, "itemId, updateTime");
            // moveToFirst returns false on an empty cursor, so the loop runs only when there is at
            // least one row. The loop then runs getCount times, calling moveToNext after each row
            // so every row is read exactly once.
            if(cursor.moveToFirst()){
                for (int i = 0; i < cursor.getCount(); i++) {
                    Annotation annotation = new Annotation();
                    // The row's itemId goes into the bookSerialId field. The other columns map as
                    // follows: color to label, noteText to cfi, rangyId to spineId, selectText to
                    // chapterTitle, updateTime to timestamp, syncObjectId to id, the three sync
                    // times to createdAt, modifiedAt and syncedAt, and syncStatus to status.
                    annotation.bookSerialId = cursor.getString(cursor.getColumnIndex("itemId"));
                    annotation.label = cursor.getString(cursor.getColumnIndex("color"));
                    annotation.cfi = cursor.getString(cursor.getColumnIndex("noteText"));
                    annotation.spineId = cursor.getString(cursor.getColumnIndex("rangyId"));
                    annotation.chapterTitle = cursor.getString(cursor.getColumnIndex("selectText"));
                    annotation.timestamp = cursor.getString(cursor.getColumnIndex("updateTime"));
                    // typeOfValue turns the stored annoType string back into the enum.
                    // insertAnnotation stores the enum's value field, so those two must stay
                    // matched.
                    annotation.type = Annotation.AnnotationType.typeOfValue(cursor.getString(cursor.getColumnIndex("annoType")));
                    annotation.id = cursor.getString(cursor.getColumnIndex("syncObjectId"));
                    annotation.createdAt = cursor.getLong(cursor.getColumnIndex("syncCreateTime"));
                    annotation.modifiedAt = cursor.getLong(cursor.getColumnIndex("syncUpdateTime"));
                    annotation.syncedAt = cursor.getLong(cursor.getColumnIndex("syncTime"));
                    annotation.status = cursor.getString(cursor.getColumnIndex("syncStatus"));
                    list.add(annotation);
                    cursor.moveToNext();
                }
            }
        }catch (Exception e) {
            e.toString();
        } finally {
            if (cursor !=null) {
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return list;
    }

    /**
     * When several rows share the three ids, returns the one with the lowest updateTime. Returns
     * null when nothing matches or the query fails.
     */
    public Annotation getAnnotation(String bookSerialId, String itemId, String rangyId) {
        Annotation annotation = null;
        Cursor cursor = null;
        try{
            String whereClause = "bookSerialId=? and itemId=? and rangyId=?";
            String[] whereArgs = {bookSerialId, itemId, rangyId};
            // Ordering by updateTime decides which of several rows with the same ids is returned.
            // Without it, the row picked would depend on SQLite's scan order.
            cursor = database.query(tableName, null, whereClause, whereArgs, null, null, "updateTime");
            if(cursor.moveToFirst()){
                annotation = new Annotation();
                // The where clause pins the itemId column to the argument, so the argument is used
                // instead of reading the column.
                annotation.bookSerialId = itemId;
                annotation.label = cursor.getString(cursor.getColumnIndex("color"));
                annotation.cfi = cursor.getString(cursor.getColumnIndex("noteText"));
                annotation.spineId = cursor.getString(cursor.getColumnIndex("rangyId"));
                annotation.chapterTitle = cursor.getString(cursor.getColumnIndex("selectText"));
                annotation.timestamp = cursor.getString(cursor.getColumnIndex("updateTime"));
                annotation.type = Annotation.AnnotationType.typeOfValue(cursor.getString(cursor.getColumnIndex("annoType")));
                annotation.id = cursor.getString(cursor.getColumnIndex("syncObjectId"));
                annotation.createdAt = cursor.getLong(cursor.getColumnIndex("syncCreateTime"));
                annotation.modifiedAt = cursor.getLong(cursor.getColumnIndex("syncUpdateTime"));
                annotation.syncedAt = cursor.getLong(cursor.getColumnIndex("syncTime"));
                annotation.status = cursor.getString(cursor.getColumnIndex("syncStatus"));
            }
        }catch (Exception e) {
            e.toString();
        } finally {
            if (cursor !=null) {
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return annotation;
    }

    /**
     * Works like getUnsyncedAnnotations but leaves out rows whose annoType equals the bookmark
     * type's stored value.
     */
    public List<Annotation> getUnsyncedNonBookmarks(String bookSerialId) {
        List<Annotation> list = new ArrayList<Annotation>();
        Cursor cursor = null;
        try{
            // annoType is declared not null, so the != test never meets a NULL, which would drop
            // the row from the result.
            String whereClause = "bookSerialId=? and syncStatus=? and annoType !=?";
            String[] whereArgs = {bookSerialId, "0", Annotation.AnnotationType.Bookmark.value};
            cursor = database.query(tableName, null, whereClause, whereArgs, null, null, "itemId, updateTime");
            if(cursor.moveToFirst()){
                for (int i = 0; i < cursor.getCount(); i++) {
                    Annotation annotation = new Annotation();
                    annotation.bookSerialId = cursor.getString(cursor.getColumnIndex("itemId"));
                    annotation.label = cursor.getString(cursor.getColumnIndex("color"));
                    annotation.cfi = cursor.getString(cursor.getColumnIndex("noteText"));
                    annotation.spineId = cursor.getString(cursor.getColumnIndex("rangyId"));
                    annotation.chapterTitle = cursor.getString(cursor.getColumnIndex("selectText"));
                    annotation.timestamp = cursor.getString(cursor.getColumnIndex("updateTime"));
                    annotation.type = Annotation.AnnotationType.typeOfValue(cursor.getString(cursor.getColumnIndex("annoType")));
                    annotation.id = cursor.getString(cursor.getColumnIndex("syncObjectId"));
                    annotation.createdAt = cursor.getLong(cursor.getColumnIndex("syncCreateTime"));
                    annotation.modifiedAt = cursor.getLong(cursor.getColumnIndex("syncUpdateTime"));
                    annotation.syncedAt = cursor.getLong(cursor.getColumnIndex("syncTime"));
                    annotation.status = cursor.getString(cursor.getColumnIndex("syncStatus"));
                    list.add(annotation);
                    cursor.moveToNext();
                }
            }
        }catch (Exception e) {
            e.toString();
        } finally {
            if (cursor !=null) {
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return list;
    }

    /**
     * Limits the unsynced rows to one item and orders them by updateTime only, since itemId is
     * fixed. Each object's bookSerialId field takes the itemId argument rather than the column;
     * the where clause makes the two equal.
     */
    public List<Annotation> getUnsyncedAnnotationsForItem(String bookSerialId, String itemId) {
        List<Annotation> list = new ArrayList<Annotation>();
        Cursor cursor = null;
        try{
            String whereClause = "bookSerialId=? and itemId=? and syncStatus=?";
            String[] whereArgs = {bookSerialId, itemId, "0"};
            cursor = database.query(tableName, null, whereClause, whereArgs, null, null, "updateTime");
            if(cursor.moveToFirst()){
                for (int i = 0; i < cursor.getCount(); i++) {
                    Annotation annotation = new Annotation();
                    annotation.bookSerialId = itemId;
                    annotation.label = cursor.getString(cursor.getColumnIndex("color"));
                    annotation.cfi = cursor.getString(cursor.getColumnIndex("noteText"));
                    annotation.spineId = cursor.getString(cursor.getColumnIndex("rangyId"));
                    annotation.chapterTitle = cursor.getString(cursor.getColumnIndex("selectText"));
                    annotation.timestamp = cursor.getString(cursor.getColumnIndex("updateTime"));
                    annotation.type = Annotation.AnnotationType.typeOfValue(cursor.getString(cursor.getColumnIndex("annoType")));
                    annotation.id = cursor.getString(cursor.getColumnIndex("syncObjectId"));
                    annotation.createdAt = cursor.getLong(cursor.getColumnIndex("syncCreateTime"));
                    annotation.modifiedAt = cursor.getLong(cursor.getColumnIndex("syncUpdateTime"));
                    annotation.syncedAt = cursor.getLong(cursor.getColumnIndex("syncTime"));
                    annotation.status = cursor.getString(cursor.getColumnIndex("syncStatus"));
                    list.add(annotation);
                    cursor.moveToNext();
                }
            }
        }catch (Exception e) {
            e.toString();
        } finally {
            if (cursor !=null) {
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return list;
    }

    /**
     * Narrows getUnsyncedAnnotationsForItem to one annotation type, compared through type.value. A
     * null type throws at type.value inside the try, so the caller gets an empty list.
     */
    public List<Annotation> getUnsyncedAnnotationsOfType(String bookSerialId, String itemId, Annotation.AnnotationType type) {
        List<Annotation> list = new ArrayList<Annotation>();
        Cursor cursor = null;
        try{
            String whereClause = "bookSerialId=? and itemId=? and syncStatus=? and annoType=?";
            String[] whereArgs = {bookSerialId, itemId, "0", type.value};
            cursor = database.query(tableName, null, whereClause, whereArgs, null, null, "updateTime");
            if(cursor.moveToFirst()){
                for (int i = 0; i < cursor.getCount(); i++) {
                    Annotation annotation = new Annotation();
                    annotation.bookSerialId = itemId;
                    annotation.label = cursor.getString(cursor.getColumnIndex("color"));
                    annotation.cfi = cursor.getString(cursor.getColumnIndex("noteText"));
                    annotation.spineId = cursor.getString(cursor.getColumnIndex("rangyId"));
                    annotation.chapterTitle = cursor.getString(cursor.getColumnIndex("selectText"));
                    annotation.timestamp = cursor.getString(cursor.getColumnIndex("updateTime"));
                    annotation.type = Annotation.AnnotationType.typeOfValue(cursor.getString(cursor.getColumnIndex("annoType")));
                    annotation.id = cursor.getString(cursor.getColumnIndex("syncObjectId"));
                    annotation.createdAt = cursor.getLong(cursor.getColumnIndex("syncCreateTime"));
                    annotation.modifiedAt = cursor.getLong(cursor.getColumnIndex("syncUpdateTime"));
                    annotation.syncedAt = cursor.getLong(cursor.getColumnIndex("syncTime"));
                    annotation.status = cursor.getString(cursor.getColumnIndex("syncStatus"));
                    list.add(annotation);
                    cursor.moveToNext();
                }
            }
        }catch (Exception e) {
            e.toString();
        } finally {
            if (cursor !=null) {
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return list;
    }

    /**
     * Returns every note row for the book whatever its syncStatus. It matches annoType against the
     * literal string "note" rather than an enum's value, so changing the enum's stored strings
     * does not change this filter.
     */
    public List<Annotation> getNoteAnnotations(String bookSerialId) {
        List<Annotation> list = new ArrayList<>();
        Cursor cursor = null;
        try{
            String whereClause = "bookSerialId=? and annoType=?";
            String[] whereArgs = {bookSerialId, "note"};
            cursor = database.query(tableName, null, whereClause, whereArgs, null, null,"itemId, updateTime");
            if(cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    Annotation annotation = new Annotation();
                    annotation.bookSerialId = cursor.getString(cursor.getColumnIndex("itemId"));
                    annotation.label = cursor.getString(cursor.getColumnIndex("color"));
                    annotation.cfi = cursor.getString(cursor.getColumnIndex("noteText"));
                    annotation.spineId = cursor.getString(cursor.getColumnIndex("rangyId"));
                    annotation.chapterTitle = cursor.getString(cursor.getColumnIndex("selectText"));
                    annotation.timestamp = cursor.getString(cursor.getColumnIndex("updateTime"));
                    annotation.type = Annotation.AnnotationType.typeOfValue(cursor.getString(cursor.getColumnIndex("annoType")));
                    annotation.id = cursor.getString(cursor.getColumnIndex("syncObjectId"));
                    annotation.createdAt = cursor.getLong(cursor.getColumnIndex("syncCreateTime"));
                    annotation.modifiedAt = cursor.getLong(cursor.getColumnIndex("syncUpdateTime"));
                    annotation.syncedAt = cursor.getLong(cursor.getColumnIndex("syncTime"));
                    annotation.status = cursor.getString(cursor.getColumnIndex("syncStatus"));
                    list.add(annotation);
                    cursor.moveToNext();
                }
            }
        }catch(Exception e){
            e.toString();
        }finally{
            if(cursor != null){
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return list;
    }

    /**
     * Same as getNoteAnnotations but for rows whose annoType is the literal "highLight". The match
     * is case-sensitive under SQLite's default comparison.
     */
    public List<Annotation> getHighlightAnnotations(String bookSerialId) {
        List<Annotation> list = new ArrayList<>();
        Cursor cursor = null;
        try{
            String whereClause = "bookSerialId=? and annoType=?";
            String[] whereArgs = {bookSerialId, "highLight"};
            cursor = database.query(tableName, null, whereClause, whereArgs, null, null,"itemId, updateTime");
            if(cursor.moveToFirst()){
                for(int i = 0; i < cursor.getCount(); i++) {
                    Annotation annotation = new Annotation();
                    annotation.bookSerialId = cursor.getString(cursor.getColumnIndex("itemId"));
                    annotation.label = cursor.getString(cursor.getColumnIndex("color"));
                    annotation.cfi = cursor.getString(cursor.getColumnIndex("noteText"));
                    annotation.spineId = cursor.getString(cursor.getColumnIndex("rangyId"));
                    annotation.chapterTitle = cursor.getString(cursor.getColumnIndex("selectText"));
                    annotation.timestamp = cursor.getString(cursor.getColumnIndex("updateTime"));
                    annotation.type = Annotation.AnnotationType.typeOfValue(cursor.getString(cursor.getColumnIndex("annoType")));
                    annotation.id = cursor.getString(cursor.getColumnIndex("syncObjectId"));
                    annotation.createdAt = cursor.getLong(cursor.getColumnIndex("syncCreateTime"));
                    annotation.modifiedAt = cursor.getLong(cursor.getColumnIndex("syncUpdateTime"));
                    annotation.syncedAt = cursor.getLong(cursor.getColumnIndex("syncTime"));
                    annotation.status = cursor.getString(cursor.getColumnIndex("syncStatus"));
                    list.add(annotation);
                    cursor.moveToNext();
                }
            }
        }catch(Exception e){
            e.toString();
        }finally{
            if(cursor != null){
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return list;
    }

    /**
     * Writes one new row and returns true when insertOrThrow reports a row id. A null annotation
     * returns false at once. The ContentValues are built before the try, so a null type throws a
     * NullPointerException to the caller instead of returning false. A null spineId, chapterTitle
     * or timestamp hits a not-null column and gives false.
     */
    public boolean insertAnnotation(String bookSerialId, String itemId, Annotation annotation) {
        boolean b = false;
        if(annotation == null) {
            return false;
        }
        ContentValues values=new ContentValues();
        values.put("bookSerialId", bookSerialId);
        values.put("itemId", itemId);
        values.put("rangyId", annotation.getSpineId());
        values.put("selectText", annotation.getChapterTitle());
        values.put("noteText", annotation.getCfi());
        // updateTime is part of the primary key. Inserting the same annotation twice with the same
        // timestamp fails the second time; with a new timestamp it adds a second row for the same
        // rangy id.
        values.put("updateTime", annotation.getTimestamp());
        values.put("color", annotation.getLabel());
        values.put("annoType", annotation.getType().value);
        values.put("syncCreateTime", Long.valueOf(annotation.getCreatedAt()));
        values.put("syncUpdateTime", Long.valueOf(annotation.getModifiedAt()));
        values.put("syncTime", Long.valueOf(annotation.getSyncedAt()));
        // A null status is stored as NULL, not as the column's '0' default, so that row is never
        // returned by the unsynced queries.
        values.put("syncStatus", annotation.getStatus());
        // Left out when null, so on insert the column stays NULL, since it declares no default.
        if (annotation.getId()!=null) {
            values.put("syncObjectId", annotation.getId());
        }

        try {
            // insertOrThrow throws on a constraint failure instead of returning -1. Such failures
            // include a duplicate key, a NULL in a not-null column, or a missing Asset row when
            // foreign keys are enforced. The catch below turns any such exception into false.
            if (database.insertOrThrow(tableName, null, values)!=-1L) {
                annotation.getSpineId();
                b = true;
            }
        } catch (Exception e) {
            boolean constraintViolated = e instanceof SQLiteConstraintException;
        } finally {
            SQLiteDatabase.releaseMemory();
        }
        return b;
    }

    /**
     * Changes the note, color, sync update time, sync time, status and, when present, sync id of
     * every row matching the book, the item and the annotation's spineId. Returns true if at least
     * one row changed. Null arguments return false before the database is touched. updateTime,
     * selectText, annoType and syncCreateTime keep their stored values.
     */
    public boolean updateAnnotation(String bookSerialId, String itemId, Annotation annotation) {
        boolean b = false;
        if(bookSerialId == null || itemId == null || annotation == null) {
            return false;
        }
        try {
            ContentValues values=new ContentValues();
            values.put("itemId", itemId);
            values.put("noteText", annotation.getCfi());
            values.put("color", annotation.getLabel());
            values.put("syncUpdateTime", Long.valueOf(annotation.getModifiedAt()));
            values.put("syncStatus", annotation.getStatus());
            values.put("syncTime", Long.valueOf(annotation.getSyncedAt()));
            // Skipping a null id leaves any stored syncObjectId in place, so an update can never
            // clear it.
            if (annotation.getId()!=null) {
                values.put("syncObjectId", annotation.getId());
            }
            String whereClause = "bookSerialId=? and itemId=? and rangyId=?";
            // Rows with the same three ids but different updateTime values are all updated
            // together. A spineId with no matching row updates 0 rows, so the method returns
            // false.
            if((database.update(tableName, values, whereClause, new String[]{bookSerialId, itemId, annotation.getSpineId()})) >= 1) {
                b = true;
            }
        } catch (Exception e) {
            e.toString();
        } finally {
            SQLiteDatabase.releaseMemory();
        }
        return b;
    }

    /**
     * Moves an annotation's rows to a new item id and returns true if any row changed. If a row
     * with the new item id already has the same rangy id and updateTime, SQLite raises a
     * constraint exception; it is caught and the method returns false, leaving the rows unchanged.
     */
    public boolean updateItemId(String bookSerialId, String itemId, String rangyId, String newItemId) {
        boolean b = false;
        try{
            ContentValues values=new ContentValues();
            values.put("itemId", newItemId);
            String whereClause = "bookSerialId=? and itemId=? and rangyId=?";
            if((database.update(tableName, values, whereClause, new String[]{bookSerialId, itemId, rangyId})) >= 1) {
                b = true;
            }
        }catch (Exception e) {
            e.toString();
        }finally{
            SQLiteDatabase.releaseMemory();
        }
        return b;
    }
}
