package app.reading.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.asset.store.DatabaseHolder;

/**
 * Where each annotation of a spine item was laid out (its rect text, "{x, y, w, h}") for one
 * screen size and text zoom, so the reader can place it again without paginating the item. Table
 * EpubExFileLayout, one row per book, item, annotation, width, height and zoom.
 */
public class AnnoStore {
    public final String tableName = "EpubExFileLayout";
    public SQLiteDatabase database = DatabaseHolder.getDatabase();

    public final String createTableSql = "create table if not exists " + tableName + "(" +
            "bookSerialId varchar(100) not null, " +
            "itemId varchar(100) not null, " +
            "rangyId varchar(100) not null, " +
            "width Integer not null, " +
            "height Integer not null, " +
            "textZoom Integer not null, " +
            "layout text, " +
            "primary key(bookSerialId, itemId, rangyId, width, height, textZoom));";

    public AnnoStore() {
        database.execSQL(createTableSql);
    }

    public void saveFileLayout(String bookSerialId, String itemId, String rangyId, int width, int height, int textZoom, String layout) {
        ContentValues values = new ContentValues();
        values.put("bookSerialId", bookSerialId);
        values.put("itemId", itemId);
        values.put("rangyId", rangyId);
        values.put("width", width);
        values.put("height", height);
        values.put("textZoom", textZoom);
        values.put("layout", layout);
        database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Null when the annotation was not laid out at this size and zoom. */
    public String getFileLayout(String bookSerialId, String itemId, String rangyId, int width, int height, int textZoom) {
        Cursor cursor = database.query(tableName, new String[]{"layout"},
                "bookSerialId=? and itemId=? and rangyId=? and width=? and height=? and textZoom=?",
                new String[]{bookSerialId, itemId, rangyId, String.valueOf(width), String.valueOf(height), String.valueOf(textZoom)},
                null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
