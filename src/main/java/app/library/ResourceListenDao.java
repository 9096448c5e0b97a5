/*
 * Keeps downloaded listening resources in two SQLite tables: one ResourceListen row per resource,
 * keyed by id, and any number of resourceParseFile rows that point back to it through
 * relatedResourceId. insertResourceListen takes a string-keyed map and writes the parse files
 * first and then the resource row, all in one transaction. queryResourceListens and
 * queryParseFiles turn rows back into maps, so a listed resource's files are fetched by passing
 * its bookId to queryParseFiles. Update, delete and existence checks work on a single id. Deleting
 * a resource leaves its parse-file rows until they are deleted separately.
 */
package app.library;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.sqlite.database.sqlite.SQLiteDatabase;
import database.DatabaseHelper;

import app.download.KeyValue;

public class ResourceListenDao {

    public static final String TABLE_RESOURCE_LISTEN = "ResourceListen";
    public static final String TABLE_RESOURCE_PARSE_FILE = "resourceParseFile";
    /**
     * Opened when the DAO is built, by this field initializer, and used by every method. No method
     * here closes it.
     */
    public final SQLiteDatabase db = DatabaseHelper.openDatabase();


    //查詢我的下載
    public List<Map<String, Object>> queryResourceListens() {

        List<Map<String, Object>> myDownloadList = new ArrayList<Map<String, Object>>();
        // Reads every column of every row, with no filter, sorted by downloadTime ascending, so
        // the earliest download comes first.
        Cursor cursor = db.query(TABLE_RESOURCE_LISTEN, null, null, null, null, null,
                "downloadTime");
        try {

            // moveToFirst is false on an empty table, which yields an empty list. Otherwise the
            // loop walks getCount rows, advancing with moveToNext at the end of each pass.
            if (cursor.moveToFirst()) {
                for (int j = 0; j < cursor.getCount(); j++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    // The id column is exposed as bookId and Title as title, matching the keys
                    // insertResourceListen reads.
                    map.put("bookId", cursor.getString(cursor.getColumnIndex("id")));

                    map.put("Category_Title",
                            cursor.getString(cursor.getColumnIndex("Category_Title")));
                    map.put("Category_Type",
                            cursor.getString(cursor.getColumnIndex("Category_Type")));
                    map.put("Category", cursor.getString(cursor.getColumnIndex("Category")));

                    map.put("title", cursor.getString(cursor.getColumnIndex("Title")));
                    map.put("Library_Count",
                            cursor.getString(cursor.getColumnIndex("Library_Count")));
                    map.put("MediaType_Count",
                            cursor.getString(cursor.getColumnIndex("MediaType_Count")));
                    map.put("type", cursor.getString(cursor.getColumnIndex("type")));

                    map.put("type1", cursor.getString(cursor.getColumnIndex("type1")));
                    map.put("type2", cursor.getString(cursor.getColumnIndex("type2")));
                    map.put("type3", cursor.getString(cursor.getColumnIndex("type3")));
                    map.put("type4", cursor.getString(cursor.getColumnIndex("type4")));
                    map.put("Date", cursor.getString(cursor.getColumnIndex("Date")));
                    map.put("Description", cursor.getString(cursor.getColumnIndex("Description")));
                    map.put("URL1", cursor.getString(cursor.getColumnIndex("URL1")));
                    map.put("URL2", cursor.getString(cursor.getColumnIndex("URL2")));
                    map.put("URL3", cursor.getString(cursor.getColumnIndex("URL3")));
                    map.put("URL4", cursor.getString(cursor.getColumnIndex("URL4")));
                    map.put("URL5", cursor.getString(cursor.getColumnIndex("URL5")));

                    map.put("URL6", cursor.getString(cursor.getColumnIndex("URL6")));
                    map.put("URL7", cursor.getString(cursor.getColumnIndex("URL7")));
                    map.put("URL8", cursor.getString(cursor.getColumnIndex("URL8")));
                    map.put("URL9", cursor.getString(cursor.getColumnIndex("URL9")));
                    map.put("URL10", cursor.getString(cursor.getColumnIndex("URL10")));

                    map.put("isDownload", cursor.getString(cursor.getColumnIndex("isDownload")));

                    map.put("isMP3orNOT", cursor.getString(cursor.getColumnIndex("isMP3orNOT")));
                    map.put("Status", cursor.getString(cursor.getColumnIndex("Status")));

                    // holdId and MEDIA_TYPE are not columns of the table. They are constants added
                    // to every map.
                    map.put("holdId", "");

                    map.put("MEDIA_TYPE", "resourcelisten");
                    // downloadTime is read as a long, holding the whole-second value that
                    // insertResourceListen writes.
                    map.put("downloadTime", cursor.getLong(cursor.getColumnIndex("downloadTime")));
                    myDownloadList.add(map);

                    // 查找下一条数据
                    cursor.moveToNext();
                }
            }

        } catch (Exception e) {
            // Any exception inside the loop ends it, such as a getColumnIndex of -1 for a missing
            // column. The message is read and dropped, and the rows built so far are returned.
            e.getMessage();
        } finally {

            if (cursor != null) {
                cursor.close();
            }

            // Runs after each query whether it succeeded or not, asking SQLite to release memory
            // it does not need.
            SQLiteDatabase.releaseMemory();
        }

        return myDownloadList;
    }

    //查詢resourceParseFile
    public List<Map<String, Object>> queryParseFiles(String relatedResourceId) {

        List<Map<String, Object>> parseFileList = new ArrayList<Map<String, Object>>();
        // As in queryResourceListens, the query itself runs before the try, so an exception from
        // it reaches the caller instead of being swallowed.
        Cursor cursor = db.query(TABLE_RESOURCE_PARSE_FILE, null, " relatedResourceId=?",
                new String[]{relatedResourceId}, null, null, null);
        try {

            if (cursor.moveToFirst()) {
                for (int j = 0; j < cursor.getCount(); j++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    // Keys match the column names exactly. Rows come back in no set order, since
                    // no ordering is given.
                    map.put("URL", cursor.getString(cursor.getColumnIndex("URL")));
                    map.put("fileName", cursor.getString(cursor.getColumnIndex("fileName")));
                    map.put("relatedResourceId",
                            cursor.getString(cursor.getColumnIndex("relatedResourceId")));
                    parseFileList.add(map);

                    // 查找下一条数据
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

        return parseFileList;
    }

    /**
     * The map must hold bookId and parseFileList, a List of KeyValue whose key is the file name
     * and whose value is the URL.
     */
    public final void insertParseFiles(Map<String, Object> map) {
        // One ContentValues is reused for every file and cleared after each insert, so no value
        // carries over to the next row.
        ContentValues contentValues = new ContentValues();

        try {
            // All files go in one transaction: an exception skips setTransactionSuccessful, and
            // endTransaction then rolls back every row written so far. Called from
            // insertResourceListen, this transaction is nested in that one, so the files commit
            // only if the resource row does too.
            db.beginTransaction();
            // Unchecked cast. A missing parseFileList gives null and size() throws, and an element
            // of another type fails with ClassCastException when read. Both are rethrown as
            // RuntimeException.
            List<KeyValue> parseFiles = (List<KeyValue>) map.get("parseFileList");
            // A missing bookId throws here, before any file row is written.
            String bookId = map.get("bookId").toString();

            for (int i = 0; i < parseFiles.size(); i++) {
                KeyValue parseFile = parseFiles.get(i);
                // Null keys or values are stored as empty strings. For example, a pair with key
                // a.mp3 and a null value becomes fileName a.mp3 with an empty URL.
                if (parseFile.getValue() != null) {
                    contentValues.put("URL", parseFile.getValue());
                } else {
                    contentValues.put("URL", "");
                }
                if (parseFile.getKey() != null) {
                    contentValues.put("fileName", parseFile.getKey());
                } else {
                    contentValues.put("fileName", "");
                }
                if (bookId != null) {
                    contentValues.put("relatedResourceId", bookId);
                } else {
                    contentValues.put("relatedResourceId", "");
                }

                db.insert(TABLE_RESOURCE_PARSE_FILE, null, contentValues);
                contentValues.clear();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Failures reach the caller wrapped in RuntimeException, after the finally block has
            // ended the transaction.
            throw new RuntimeException(e);
        } finally {
            // 關閉transaction
            db.endTransaction();
            db.releaseMemory();
        }
    }

    //insert ResourceListen
    public void insertResourceListen(Map<String, Object> map) {

        // 資料存入ContentValue進行Insert動作
        ContentValues contentValues = new ContentValues();
        Objects.toString(map);

        try {
            // This outer transaction covers both the parse-file rows and the resource row, so a
            // failure anywhere leaves neither in the tables.
            db.beginTransaction();

            // bookId is required, like title below: a missing key makes toString throw, the
            // exception is rethrown and nothing is stored.
            contentValues.put("id", map.get("bookId").toString());

            // The remaining columns are optional and fall back to empty strings when the key is
            // absent. A key present with a null value still throws at toString.
            if (map.containsKey("Category_Title")) {
                contentValues.put("Category_Title", map.get("Category_Title").toString());
            } else {
                contentValues.put("Category_Title", "");
            }
            if (map.containsKey("Category_Type")) {
                contentValues.put("Category_Type", map.get("Category_Type").toString());
            } else {
                contentValues.put("Category_Type", "");
            }
            if (map.containsKey("Category")) {
                contentValues.put("Category", map.get("Category").toString());
            } else {
                contentValues.put("Category", "");
            }

            contentValues.put("Title", map.get("title").toString());
            if (map.containsKey("Library_Count")) {
                contentValues.put("Library_Count", map.get("Library_Count").toString());
            } else {
                contentValues.put("Library_Count", "");
            }
            if (map.containsKey("MediaType_Count")) {
                contentValues.put("MediaType_Count", map.get("MediaType_Count").toString());
            } else {
                contentValues.put("MediaType_Count", "");
            }

            if (map.containsKey("type")) {
                contentValues.put("type", map.get("type").toString());
            } else {
                contentValues.put("type", "");
            }
            if (map.containsKey("type1")) {
                contentValues.put("type1", map.get("type1").toString());
            } else {
                contentValues.put("type1", "");
            }
            if (map.containsKey("type2")) {
                contentValues.put("type2", map.get("type2").toString());
            } else {
                contentValues.put("type2", "");
            }
            if (map.containsKey("type3")) {
                contentValues.put("type3", map.get("type3").toString());
            } else {
                contentValues.put("type3", "");
            }
            if (map.containsKey("type4")) {
                contentValues.put("type4", map.get("type4").toString());
            } else {
                contentValues.put("type4", "");
            }
            if (map.containsKey("Date")) {
                contentValues.put("Date", map.get("Date").toString());
            } else {
                contentValues.put("Date", "");
            }

            if (map.containsKey("Description")) {
                contentValues.put("Description", map.get("Description").toString());
            } else {
                contentValues.put("Description", "");
            }
            if (map.containsKey("URL1")) {
                contentValues.put("URL1", map.get("URL1").toString());
            } else {
                contentValues.put("URL1", "");
            }
            if (map.containsKey("URL2")) {
                contentValues.put("URL2", map.get("URL2").toString());
            } else {
                contentValues.put("URL2", "");
            }
            if (map.containsKey("URL3")) {
                contentValues.put("URL3", map.get("URL3").toString());
            } else {
                contentValues.put("URL3", "");
            }
            if (map.containsKey("URL4")) {
                contentValues.put("URL4", map.get("URL4").toString());
            } else {
                contentValues.put("URL4", "");
            }
            if (map.containsKey("URL5")) {
                contentValues.put("URL5", map.get("URL5").toString());
            } else {
                contentValues.put("URL5", "");
            }
            if (map.containsKey("URL6")) {
                contentValues.put("URL6", map.get("URL6").toString());
            } else {
                contentValues.put("URL6", "");
            }
            if (map.containsKey("URL7")) {
                contentValues.put("URL7", map.get("URL7").toString());
            } else {
                contentValues.put("URL7", "");
            }
            if (map.containsKey("URL8")) {
                contentValues.put("URL8", map.get("URL8").toString());
            } else {
                contentValues.put("URL8", "");
            }
            if (map.containsKey("URL9")) {
                contentValues.put("URL9", map.get("URL9").toString());
            } else {
                contentValues.put("URL9", "");
            }
            if (map.containsKey("URL10")) {
                contentValues.put("URL10", map.get("URL10").toString());
            } else {
                contentValues.put("URL10", "");
            }
            // 新增resourceParseFile
            if (map.containsKey("parseFileList")) {
                // Parse files are written before the resource row, inside the same transaction,
                // and only when the map has a parseFileList key. insertParseFiles applies its own
                // key rules.
                insertParseFiles(map);
            }

            if (map.containsKey("isDownload")) {
                contentValues.put("isDownload", map.get("isDownload").toString());
            } else {
                contentValues.put("isDownload", "");
            }
            if (map.containsKey("isMP3orNOT")) {
                contentValues.put("isMP3orNOT", map.get("isMP3orNOT").toString());
            } else {
                contentValues.put("isMP3orNOT", "");
            }
            if (map.containsKey("Status")) {
                contentValues.put("Status", map.get("Status").toString());
            } else {
                contentValues.put("Status", "");
            }

            Date now = new Date();
            // Stored in whole seconds: milliseconds divided by 1000 with the remainder dropped,
            // e.g. 5,999 ms becomes 5. queryResourceListens sorts on this value.
            contentValues.put("downloadTime", now.getTime() / 1000);

            // 把資料存入db
            db.insert(TABLE_RESOURCE_LISTEN, null, contentValues);

            map.get("bookId").toString();

            // 將transaction 標記為成功
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Any failure, including one rethrown by insertParseFiles, is wrapped again and thrown
            // after the transaction has ended without success.
            throw new RuntimeException(e);
        } finally {

            // 關閉transaction
            db.endTransaction();
            db.releaseMemory();
        }
    }

    //更新下載狀態
    public boolean updateResourceListen (String bookId, ContentValues values) {
        // Writes whatever columns the caller puts in values to the row with this id. Returns true
        // when at least one row changed, and false when the id is absent.
        return db.update(TABLE_RESOURCE_LISTEN, values, "id=?", new String[] { bookId }) > 0;
    }

    //刪除下載的我的聆聽
    public boolean deleteResourceListen (String bookId) {
        // Removes only the resource row. Its resourceParseFile rows stay until deleteParseFiles or
        // deleteParseFilesForResource is called with the same id.
        return db.delete(TABLE_RESOURCE_LISTEN, "id=?", new String[] {bookId }) > 0;
    }

    /**
     * 刪除單一個parseFiles
     */
    public boolean deleteParseFiles(String relatedResourceId) {
        // Deletes every parse-file row for the resource, not just one. Returns true when at least
        // one row was removed.
        return db.delete(TABLE_RESOURCE_PARSE_FILE, "relatedResourceId=?",
                new String[]{relatedResourceId}) > 0;
    }

    /**
     * 刪除单一资源的解析文件
     */
    public boolean deleteParseFilesForResource(String relatedResourceId) {
        // Runs the same statement as deleteParseFiles, so the two methods give the same result.
        return db.delete(TABLE_RESOURCE_PARSE_FILE, "relatedResourceId=?",
                new String[]{relatedResourceId}) > 0;
    }

    /**
     * 判斷ResourceListen id存不存在
     */
    public boolean hasResourceListen(String resourceListenId) {
        // Selects only the id column. hasId becomes true as soon as moveToFirst finds a row; the
        // loop only sets it again.
        Cursor cursor = db.query(TABLE_RESOURCE_LISTEN, new String[]{"id"}, "id=?",
                new String[]{resourceListenId}, null, null, null);
        boolean hasId = false;
        try {

            if (cursor.moveToFirst()) {
                for (int j = 0; j < cursor.getCount(); j++) {

                    hasId = true;
                }
            }

        } catch (Exception e) {
            // A failing read is swallowed, and the method answers false unless a row had already
            // been found.
            e.getMessage();
        } finally {

            if (cursor != null) {
                cursor.close();
            }

            SQLiteDatabase.releaseMemory();
        }

        return hasId;
    }

}
