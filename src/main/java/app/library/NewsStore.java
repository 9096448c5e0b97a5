/*
 * Persists a news feed and its category list in two SQLite tables and reads them back as lists of
 * maps keyed by column name. Each method gets a database handle from the shared helper and then
 * runs either one query or one transaction. Writers take maps whose keys match the column names,
 * and readers build maps with those same keys, reading Date as a long and the rest as strings.
 * Readers close their cursor themselves and discard exceptions raised while walking it, while
 * writers rethrow failures as RuntimeException.
 */
package app.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one helper for the lifetime of the store, and database handles are fetched from it on
 * every call rather than kept in fields.
 */
public class NewsStore {
    /**
     * Table of news rows, queried by ContentId or CategoryName and sorted by Date.
     */
    public static final String NEWS_TABLE = "NewsList";
    /**
     * Table of category rows holding CategoryName and NewsCount, rewritten as a whole by
     * saveCategories.
     */
    public static final String CATEGORY_TABLE = "CategoryName";
    /**
     * Source of every database handle used here; it is public, so outside code can reach the same
     * database through it.
     */
    public NewsDbHelper newsDbHelper;

    /**
     * Builds the helper from the given context, and every method below gets its database from it.
     */
    public NewsStore(Context context) {
        newsDbHelper = new NewsDbHelper(context);
    }

    /**
     * Removes every news row but leaves categories untouched. A failed delete is rethrown as a
     * RuntimeException.
     */
    public void clearNews() {
        SQLiteDatabase db = newsDbHelper.getReadableDatabase();
        try {
            // A null where clause deletes all rows of the news table.
            db.delete(NEWS_TABLE, null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns one map per category row with CategoryName and NewsCount, both read as strings, and
     * an empty table gives an empty list.
     */
    public List<Map<String, Object>> getCategories() {
        SQLiteDatabase db = newsDbHelper.getReadableDatabase();
        List<Map<String, Object>> categories = new ArrayList<>();
        // All columns, no filter and no ordering, so rows come back in whatever order SQLite
        // yields.
        Cursor cursor = db.query(CATEGORY_TABLE, null, null, null, null, null, null);
        try {
            Map<String, Object> temp;
            // moveToFirst is false on an empty result, which skips the loop; otherwise the loop
            // runs getCount times, advancing one row after each map.
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    temp = new HashMap<>();
                    temp.put("CategoryName", cursor.getString(cursor.getColumnIndex("CategoryName")));
                    temp.put("NewsCount", cursor.getString(cursor.getColumnIndex("NewsCount")));
                    categories.add(temp);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // Any exception while reading ends the loop and is discarded, and the rows gathered so
            // far are returned.
            e.getMessage();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Asks SQLite to free memory it does not need; the database itself stays open.
            SQLiteDatabase.releaseMemory();
        }

        return categories;
    }

    /**
     * Returns every news row, newest Date first, converted by readNews.
     */
    public List<Map<String, Object>> getAllNews() {
        SQLiteDatabase db = newsDbHelper.getReadableDatabase();
        return readNews(db.query(NEWS_TABLE, null, null, null, null, null, "Date DESC", null));
    }

    /**
     * Filters news to any of the given category names, newest first; with no arguments the where
     * clause stays null and every row is returned.
     */
    public List<Map<String, Object>> getNewsByCategories(String... category) {
        SQLiteDatabase db = newsDbHelper.getReadableDatabase();
        String whereClause = null;
        if (category.length != 0) {
            whereClause = "CategoryName IN (";
            // Builds one placeholder per name so the names bind as arguments: three names give
            // CategoryName IN (?,?,?) and one name gives CategoryName IN (?).
            for (int i = 0; i < category.length; i++) {
                if (i == category.length - 1) {
                    whereClause = whereClause + "?)";
                } else {
                    whereClause = whereClause + "?,";
                }
            }
        }
        // The category array itself is the bind list, so its length matches the placeholder count
        // built above.
        return readNews(db.query(NEWS_TABLE, null, whereClause, category, null, null, "Date DESC", null));
    }

    /**
     * Converts each row of the cursor into a map keyed by column name and closes the cursor before
     * returning, so callers hand the cursor over and must not use it again; an empty cursor gives
     * an empty list.
     */
    public final List<Map<String, Object>> readNews(Cursor cursor) {
        List<Map<String, Object>> newsList = new ArrayList<>();
        try {
            Map<String, Object> temp;
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    temp = new HashMap<>();
                    temp.put("ContentId", cursor.getString(cursor.getColumnIndex("ContentId")));
                    temp.put("CategoryName", cursor.getString(cursor.getColumnIndex("CategoryName")));
                    temp.put("NewsCount", cursor.getString(cursor.getColumnIndex("NewsCount")));
                    temp.put("Title", cursor.getString(cursor.getColumnIndex("Title")));
                    temp.put("Date", cursor.getLong(cursor.getColumnIndex("Date")));
                    temp.put("Content", cursor.getString(cursor.getColumnIndex("Content")));
                    temp.put("ShareUrl", cursor.getString(cursor.getColumnIndex("ShareUrl")));
                    temp.put("sourceType1", cursor.getString(cursor.getColumnIndex("sourceType1")));
                    temp.put("sourceType2", cursor.getString(cursor.getColumnIndex("sourceType2")));
                    temp.put("totalFileCount", cursor.getString(cursor.getColumnIndex("totalFileCount")));
                    temp.put("Filename1", cursor.getString(cursor.getColumnIndex("Filename1")));
                    temp.put("Filename2", cursor.getString(cursor.getColumnIndex("Filename2")));
                    temp.put("Filename3", cursor.getString(cursor.getColumnIndex("Filename3")));
                    temp.put("URL1", cursor.getString(cursor.getColumnIndex("URL1")));
                    temp.put("URL2", cursor.getString(cursor.getColumnIndex("URL2")));
                    temp.put("URL3", cursor.getString(cursor.getColumnIndex("URL3")));
                    temp.put("activityId", cursor.getString(cursor.getColumnIndex("activityId")));
                    temp.put("topicId", cursor.getString(cursor.getColumnIndex("topicId")));
                    temp.put("needsLogIn", cursor.getString(cursor.getColumnIndex("needsLogIn")));
                    newsList.add(temp);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // An exception partway through is discarded, so the caller gets only the rows
            // converted before it.
            e.getMessage();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return newsList;
    }

    /**
     * Looks up news by ContentId and returns a map built from the first matching row, or null when
     * no row matches.
     */
    public Map<String, Object> findNewsById(String id) {
        SQLiteDatabase db = newsDbHelper.getReadableDatabase();
        // Date DESC puts the newest row with this id first when there are several.
        Cursor cursor = db.query(NEWS_TABLE, null, "ContentId=?", new String[]{id}, null, null, "Date DESC");
        Map<String, Object> temp = null;
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    temp = new HashMap<>();
                    temp.put("ContentId", cursor.getString(cursor.getColumnIndex("ContentId")));
                    temp.put("CategoryName", cursor.getString(cursor.getColumnIndex("CategoryName")));
                    temp.put("NewsCount", cursor.getString(cursor.getColumnIndex("NewsCount")));
                    temp.put("Title", cursor.getString(cursor.getColumnIndex("Title")));
                    temp.put("Date", cursor.getLong(cursor.getColumnIndex("Date")));
                    temp.put("Content", cursor.getString(cursor.getColumnIndex("Content")));
                    temp.put("ShareUrl", cursor.getString(cursor.getColumnIndex("ShareUrl")));
                    temp.put("sourceType1", cursor.getString(cursor.getColumnIndex("sourceType1")));
                    temp.put("sourceType2", cursor.getString(cursor.getColumnIndex("sourceType2")));
                    temp.put("totalFileCount", cursor.getString(cursor.getColumnIndex("totalFileCount")));
                    temp.put("Filename1", cursor.getString(cursor.getColumnIndex("Filename1")));
                    temp.put("Filename2", cursor.getString(cursor.getColumnIndex("Filename2")));
                    temp.put("Filename3", cursor.getString(cursor.getColumnIndex("Filename3")));
                    temp.put("URL1", cursor.getString(cursor.getColumnIndex("URL1")));
                    temp.put("URL2", cursor.getString(cursor.getColumnIndex("URL2")));
                    temp.put("URL3", cursor.getString(cursor.getColumnIndex("URL3")));
                    temp.put("activityId", cursor.getString(cursor.getColumnIndex("activityId")));
                    temp.put("topicId", cursor.getString(cursor.getColumnIndex("topicId")));
                    temp.put("needsLogIn", cursor.getString(cursor.getColumnIndex("needsLogIn")));
                }
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }

        return temp;
    }

    /**
     * Works like findNewsById but overwrites one map for each matching row, so with duplicate ids
     * the oldest row, last in Date DESC order, decides the values; no match gives an empty map
     * instead of null.
     */
    public Map<String, Object> findNewsDetailsById(String id) {
        SQLiteDatabase db = newsDbHelper.getReadableDatabase();
        // Created before the query so the method never returns null.
        Map<String, Object> newsDetailsMap = new HashMap<>();
        Cursor cursor = db.query(NEWS_TABLE, null, " ContentId=?", new String[]{id}, null, null, "Date DESC");
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    newsDetailsMap.put("ContentId", cursor.getString(cursor.getColumnIndex("ContentId")));
                    newsDetailsMap.put("CategoryName", cursor.getString(cursor.getColumnIndex("CategoryName")));
                    newsDetailsMap.put("NewsCount", cursor.getString(cursor.getColumnIndex("NewsCount")));
                    newsDetailsMap.put("Title", cursor.getString(cursor.getColumnIndex("Title")));
                    newsDetailsMap.put("Date", cursor.getLong(cursor.getColumnIndex("Date")));
                    newsDetailsMap.put("Content", cursor.getString(cursor.getColumnIndex("Content")));
                    newsDetailsMap.put("ShareUrl", cursor.getString(cursor.getColumnIndex("ShareUrl")));
                    newsDetailsMap.put("sourceType1", cursor.getString(cursor.getColumnIndex("sourceType1")));
                    newsDetailsMap.put("sourceType2", cursor.getString(cursor.getColumnIndex("sourceType2")));
                    newsDetailsMap.put("totalFileCount", cursor.getString(cursor.getColumnIndex("totalFileCount")));
                    newsDetailsMap.put("Filename1", cursor.getString(cursor.getColumnIndex("Filename1")));
                    newsDetailsMap.put("Filename2", cursor.getString(cursor.getColumnIndex("Filename2")));
                    newsDetailsMap.put("Filename3", cursor.getString(cursor.getColumnIndex("Filename3")));
                    newsDetailsMap.put("URL1", cursor.getString(cursor.getColumnIndex("URL1")));
                    newsDetailsMap.put("URL2", cursor.getString(cursor.getColumnIndex("URL2")));
                    newsDetailsMap.put("URL3", cursor.getString(cursor.getColumnIndex("URL3")));
                    newsDetailsMap.put("activityId", cursor.getString(cursor.getColumnIndex("activityId")));
                    newsDetailsMap.put("topicId", cursor.getString(cursor.getColumnIndex("topicId")));
                    newsDetailsMap.put("needsLogIn", cursor.getString(cursor.getColumnIndex("needsLogIn")));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return newsDetailsMap;
    }

    /**
     * Returns the news of a single category, newest first; its maps hold the same keys as readNews
     * except ShareUrl, which this method does not read.
     */
    public List<Map<String, Object>> getNewsByCategory(String category) {
        SQLiteDatabase db = newsDbHelper.getReadableDatabase();
        List<Map<String, Object>> newsList = new ArrayList<>();
        Cursor cursor = db.query(NEWS_TABLE, null, " CategoryName=?", new String[]{category}, null, null, "Date DESC");
        try {
            Map<String, Object> temp;
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    temp = new HashMap<>();
                    temp.put("ContentId", cursor.getString(cursor.getColumnIndex("ContentId")));
                    temp.put("CategoryName", cursor.getString(cursor.getColumnIndex("CategoryName")));
                    temp.put("NewsCount", cursor.getString(cursor.getColumnIndex("NewsCount")));
                    temp.put("Title", cursor.getString(cursor.getColumnIndex("Title")));
                    temp.put("Date", cursor.getLong(cursor.getColumnIndex("Date")));
                    temp.put("Content", cursor.getString(cursor.getColumnIndex("Content")));
                    temp.put("sourceType1", cursor.getString(cursor.getColumnIndex("sourceType1")));
                    temp.put("sourceType2", cursor.getString(cursor.getColumnIndex("sourceType2")));
                    temp.put("totalFileCount", cursor.getString(cursor.getColumnIndex("totalFileCount")));
                    temp.put("Filename1", cursor.getString(cursor.getColumnIndex("Filename1")));
                    temp.put("Filename2", cursor.getString(cursor.getColumnIndex("Filename2")));
                    temp.put("Filename3", cursor.getString(cursor.getColumnIndex("Filename3")));
                    temp.put("URL1", cursor.getString(cursor.getColumnIndex("URL1")));
                    temp.put("URL2", cursor.getString(cursor.getColumnIndex("URL2")));
                    temp.put("URL3", cursor.getString(cursor.getColumnIndex("URL3")));
                    temp.put("activityId", cursor.getString(cursor.getColumnIndex("activityId")));
                    temp.put("topicId", cursor.getString(cursor.getColumnIndex("topicId")));
                    temp.put("needsLogIn", cursor.getString(cursor.getColumnIndex("needsLogIn")));
                    newsList.add(temp);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            SQLiteDatabase.releaseMemory();
        }
        return newsList;
    }

    /**
     * Replaces the categories with these in one transaction. A null CategoryName or NewsCount in
     * any entry discards the whole batch.
     */
    public void saveCategories(List<Map<String, Object>> list) {
        // Writable handle, since this method deletes and inserts.
        SQLiteDatabase db = newsDbHelper.getWritableDatabase();
        // One ContentValues is reused for every row and cleared after each insert.
        ContentValues values = new ContentValues();
        try {
            db.beginTransaction();
            // The delete runs inside the transaction, so if any insert throws, endTransaction
            // rolls it back and the previous categories remain.
            db.delete(CATEGORY_TABLE, null, null);
            for (int i = 0; i < list.size(); i++) {
                // toString stores whatever object type the caller supplied as text, so a NewsCount
                // given as the number 5 is saved as the string 5.
                values.put("CategoryName", list.get(i).get("CategoryName").toString());
                values.put("NewsCount", list.get(i).get("NewsCount").toString());
                db.insert(CATEGORY_TABLE, null, values);
                values.clear();
            }
            // Reached only when every row went through without throwing; without this call
            // endTransaction undoes the whole batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
            SQLiteDatabase.releaseMemory();
        }
    }

    /**
     * Inserts the given news rows in one transaction without removing existing rows. ContentId,
     * CategoryName, NewsCount, Title, Date, Content, activityId, topicId and needsLogIn must be
     * present and non-null, and Date must be a Long; otherwise the exception rolls back the whole
     * batch and is rethrown as a RuntimeException.
     */
    public void saveNews(List<Map<String, Object>> list) {
        SQLiteDatabase db = newsDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            db.beginTransaction();
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> currMap = list.get(i);
                values.put("ContentId", currMap.get("ContentId").toString());
                values.put("CategoryName", currMap.get("CategoryName").toString());
                values.put("NewsCount", currMap.get("NewsCount").toString());
                values.put("Title", currMap.get("Title").toString());
                // The cast unboxes an Object, so only a Long works here; an Integer value throws
                // ClassCastException and fails the batch.
                values.put("Date", (long) currMap.get("Date"));
                // An empty Content is stored as the four-letter text null, not as SQL NULL or an
                // empty string.
                if (currMap.get("Content").toString().length() != 0) {
                    values.put("Content", currMap.get("Content").toString());
                } else {
                    values.put("Content", "null");
                }
                // ShareUrl is set only when non-null and non-empty; otherwise the column is left
                // out of the insert and gets the column default.
                if (currMap.get("ShareUrl") != null) {
                    if (currMap.get("ShareUrl").toString().length() != 0) {
                        values.put("ShareUrl", currMap.get("ShareUrl").toString());
                    }
                }
                // The optional columns from here to URL3 fall back to an empty string when the key
                // is absent, but a key present with a null value throws and fails the batch.
                if (currMap.containsKey("sourceType1")) {
                    values.put("sourceType1", currMap.get("sourceType1").toString());
                } else {
                    values.put("sourceType1", "");
                }
                if (currMap.containsKey("sourceType2")) {
                    values.put("sourceType2", currMap.get("sourceType2").toString());
                } else {
                    values.put("sourceType2", "");
                }
                if (currMap.containsKey("totalFileCount")) {
                    values.put("totalFileCount", currMap.get("totalFileCount").toString());
                } else {
                    values.put("totalFileCount", "");
                }
                if (currMap.containsKey("Filename1")) {
                    values.put("Filename1", currMap.get("Filename1").toString());
                } else {
                    values.put("Filename1", "");
                }
                if (currMap.containsKey("Filename2")) {
                    values.put("Filename2", currMap.get("Filename2").toString());
                } else {
                    values.put("Filename2", "");
                }
                if (currMap.containsKey("Filename3")) {
                    values.put("Filename3", currMap.get("Filename3").toString());
                } else {
                    values.put("Filename3", "");
                }
                if (currMap.containsKey("URL1")) {
                    values.put("URL1", currMap.get("URL1").toString());
                } else {
                    values.put("URL1", "");
                }
                if (currMap.containsKey("URL2")) {
                    values.put("URL2", currMap.get("URL2").toString());
                } else {
                    values.put("URL2", "");
                }
                if (currMap.containsKey("URL3")) {
                    values.put("URL3", currMap.get("URL3").toString());
                } else {
                    values.put("URL3", "");
                }
                values.put("activityId", currMap.get("activityId").toString());
                values.put("topicId", currMap.get("topicId").toString());
                values.put("needsLogIn", currMap.get("needsLogIn").toString());
                db.insert(NEWS_TABLE, null, values);
                // Clearing matters because ShareUrl is put only conditionally; without it one
                // row's ShareUrl would carry over to the next row that lacks one.
                values.clear();
            }
            // Marks all inserts of this call for commit together.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Always ends the transaction, committing only if it was marked successful, then frees
            // memory.
            db.endTransaction();
            SQLiteDatabase.releaseMemory();
        }
    }
}
