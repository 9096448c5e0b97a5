/*
 * Stores a user's tags, each with an integer color, in the SQLite Tag table from DatabaseHolder,
 * creating the table when an instance is built. findByUserId reads one user's rows into CodeEntry
 * objects, addTag inserts a row, and updateTag rewrites the tag text of the rows found by user and
 * color.
 */
package app.asset.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrelix.domain.CodeEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签表操作类
 */
public class TagDao {

    public final String tableName = "Tag";
    /**
     * serialId is the INTEGER PRIMARY KEY, so SQLite assigns it from the rowid when addTag leaves
     * it out.
     */
    public final String createTableSql = "create table if not exists Tag (serialId INTEGER,userId varchar(200) not null,tag varchar(200) not null,color INTEGER,primary key(serialId));";
    public final SQLiteDatabase database = DatabaseHolder.getDatabase();

    public TagDao() {
        database.execSQL(createTableSql);
    }

    /**
     * 获取标签列表
     */
    public List<CodeEntry> findByUserId(String userId) {
        List<CodeEntry> list = new ArrayList<CodeEntry>();
        Cursor cursor = null;
        try {
            // String.valueOf turns a null userId into the text "null", which matches only rows
            // storing that literal text.
            cursor = database.query(tableName, null, "userId=?", new String[] { String.valueOf(userId) },
                    null, null, null);
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    CodeEntry tag = new CodeEntry();
                    // The fields are filled crosswise: sortOrder gets serialId, code gets the tag
                    // text and count gets the color.
                    tag.sortOrder = cursor.getInt(cursor.getColumnIndex("serialId"));
                    // name receives the userId that was queried, not a value read from the row.
                    tag.name = userId;
                    tag.code = cursor.getString(cursor.getColumnIndex("tag"));
                    tag.count = cursor.getInt(cursor.getColumnIndex("color"));
                    list.add(tag);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.releaseMemory();
        }
        // Returns an empty list, never null, when the user has no tags.
        return list;
    }

    /**
     * 添加标签
     */
    public boolean addTag(String userId, String tag, int color) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("userId", userId);
            cv.put("tag", tag);
            cv.put("color", color);
            // insert returns -1 when the row is not added, so the result is true only for a stored
            // row; exceptions also yield false.
            return !((int) database.insert(tableName, null, cv) == -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 更新标签
     */
    public boolean updateTag(String userId, String tag, int color) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("userId", userId);
            cv.put("tag", tag);
            // color only selects rows and is not written. Every row of this user with that color
            // gets the new tag text, and the result is true if at least one row changed.
            return database.update(tableName, cv, "userId=? and color=?", new String[] { userId, String.valueOf(color) }) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
