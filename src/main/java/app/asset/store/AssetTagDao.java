/*
 * Links assets to tags through the AssetTag table and reads those links joined with a Tag table
 * expected to hold serialId, userId, tag and color columns. The constructor takes the shared
 * database from DatabaseHolder and creates AssetTag if absent. Tag is not created here, so it must
 * already exist before any join query runs. Each query method walks its cursor row by row, closes
 * it in a finally block and then calls SQLiteDatabase.releaseMemory.
 */
package app.asset.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrelix.domain.CodeEntry;

import java.util.ArrayList;
import java.util.List;

public class AssetTagDao {

    public final String assetTagTable = "AssetTag";
    public final String tagTable = "Tag";

    /**
     * The composite primary key allows each tag once per asset, and removing the Asset row
     * cascades to its links when foreign keys are enforced.
     */
    public final String createSql
            = "create table if not exists AssetTag (assetSerialId INTEGER not null,tagSerialId INTEGER not null,primary key(assetSerialId, tagSerialId),FOREIGN KEY(assetSerialId) REFERENCES Asset(serialId) ON DELETE CASCADE);";

    public final SQLiteDatabase db;

    public AssetTagDao() {
        db = DatabaseHolder.getDatabase();
        db.execSQL(createSql);
    }

    /**
     * 删除制定的 tag
     */
    public boolean deleteTag(int assetSerialId, int tagId) {
        // Returns true when a link row was deleted and false when the asset did not carry that
        // tag.
        return db.delete(assetTagTable, "assetSerialId=? and tagSerialId=?",
                new String[]{String.valueOf(assetSerialId), String.valueOf(tagId)}) != 0;
    }

    /**
     * 查询制定 color 列表的资源序列
     */
    public List<Integer> findAssetSerialIdsByTagColors(String userId, List<String> colors) {
        List<Integer> items = new ArrayList<Integer>();
        String whereColor = "";
        // Slot 0 holds userId and each colour takes the next slot with its own Tag.color=? clause,
        // joined by or. For colours red and blue the selection becomes Tag.userId=? and
        // (Tag.color=? or Tag.color=? ) and AssetTag.tagSerialId=Tag.serialId, with arguments
        // userId, red, blue.
        String[] selectionArgs = new String[colors.size() + 1];
        for (int i = 0; i < selectionArgs.length; i++) {
            if (i == 0)
                selectionArgs[i] = userId;
            else {
                selectionArgs[i] = colors.get(i - 1);
                whereColor += "Tag.color=? ";
                if (i != selectionArgs.length - 1) {
                    whereColor += "or ";
                }
            }
        }
        // With an empty colour list no colour clause is added, so every asset tagged by the user
        // is returned.
        if (whereColor.length() > 0) {
            whereColor = "and (" + whereColor + ") ";
        }

        Cursor cur = null;
        try {
            cur = db.query("AssetTag,Tag",
                    null,
                    "Tag.userId=? " + whereColor + "and AssetTag.tagSerialId=Tag.serialId",
                    selectionArgs,
                    null, null, null);

            // No DISTINCT or grouping is applied, so an asset with two matching tags appears twice
            // in the list.
            if (cur.moveToFirst()) {
                for (int i = 0; i < cur.getCount(); i++) {
                    items.add(cur.getInt(cur.getColumnIndex("assetSerialId")));
                    cur.moveToNext();
                }
            }

        } finally {
            if (cur != null)
                cur.close();
            SQLiteDatabase.releaseMemory();
        }
        return items;
    }

    /**
     * 取得相应的资源序列 id 标签序列
     */
    public List<Integer> getTagSerialIds(int serialId) {
        // Returns an empty list, not null, when the asset has no tags.
        List<Integer> tagIds = new ArrayList<Integer>();
        Cursor cur = null;
        try {
            cur = db.query(assetTagTable,
                    null, "assetSerialId=?", new String[]{String.valueOf(serialId)},
                    null, null, null
            );
            if (cur.moveToFirst()) {
                for (int i = 0; i < cur.getCount(); i++) {
                    tagIds.add(cur.getInt(cur.getColumnIndex("tagSerialId")));
                    cur.moveToNext();
                }
            }
        } finally {
            if (cur != null)
                cur.close();
            SQLiteDatabase.releaseMemory();
        }
        return tagIds;
    }

    /**
     * 取得相应用户的标签列表
     */
    public List<CodeEntry> getTags(String userId) {
        Cursor cur = null;
        List<CodeEntry> list = new ArrayList<CodeEntry>();

        try {

            // Grouping by Tag.tag yields one row per tag name among tags linked to at least one
            // asset; tags with no link drop out of the inner join.
            cur = db.query("AssetTag,Tag",
                    null,
                    "Tag.userId=? and AssetTag.tagSerialId=Tag.serialId",
                    new String[]{userId}, "Tag.tag", null, null);

            if (cur.moveToFirst()) {
                for (int i = 0; i < cur.getCount(); i++) {
                    CodeEntry item = new CodeEntry();
                    // CodeEntry fields are reused: sortOrder takes the tag's serialId, name the
                    // user id, code the tag text and count the color value.
                    item.sortOrder = cur.getInt(cur.getColumnIndex("serialId"));
                    item.name = userId;
                    item.code = cur.getString(cur.getColumnIndex("tag"));
                    item.count = cur.getInt(cur.getColumnIndex("color"));
                    list.add(item);

                    cur.moveToNext();
                }
            }
        } finally {
            if (cur != null)
                cur.close();
            SQLiteDatabase.releaseMemory();
        }
        return list;
    }

    /**
     * 添加一个标签
     */
    public boolean addTag(int assetSerialId, int tagId) {
        try {
            ContentValues values = new ContentValues();
            values.put("assetSerialId", assetSerialId);
            values.put("tagSerialId", tagId);
            // insert returns -1 rather than throwing when the pair already exists, so adding a tag
            // the asset already carries reports false.
            int result = (int) db.insert(assetTagTable, null, values);
            if (result != -1) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
