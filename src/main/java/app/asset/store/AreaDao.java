/*
 * Keeps area rows (cid, codeName, sort) in a SQLite table on the database returned by
 * DatabaseHolder, creating the table when the object is built. getAll reads every row in ascending
 * sort order and turns each into an AreaRecord through fromCursor, insert writes one record, and
 * clearAll empties the table.
 */
package app.asset.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrelix.domain.AreaRecord;

import java.util.ArrayList;
import java.util.List;

public class AreaDao {

    public final SQLiteDatabase db;

    public final String tableName = "Area";

    public final String createSql;

    public AreaDao() {
        // cid is the primary key, so a second row with the same cid is rejected; "if not exists"
        // lets every new instance run this again on an existing table without error.
        createSql = "create table if not exists " +
                tableName +
                "(" +
                "cid varchar(20)," +
                "codeName varchar(20)," +
                "sort INTEGER," +
                "primary key(cid)" +
                ");";

        db = DatabaseHolder.getDatabase();
        db.execSQL(createSql);
    }

    public boolean clearAll() {
        // A null where clause deletes every row, and the returned count makes the result false
        // when the table was already empty.
        int status = db.delete(tableName, null, null);

        return (status != 0);
    }

    public List<AreaRecord> getAll() {
        List<AreaRecord> items = new ArrayList<>();

        Cursor cursor = null;

        try {
            // A null column list selects all columns, which fromCursor needs; ordering by sort
            // decides the list order.
            cursor = db.query(tableName, null, null, null, null, null, "sort asc");

            // When moveToFirst fails the result set is empty and an empty list is returned;
            // otherwise the loop reads getCount rows, advancing after each read.
            if ( cursor.moveToFirst()) {
                AreaRecord found;
                for (int i = 0; i < cursor.getCount(); i++) {
                    found = fromCursor(cursor);
                    items.add(found);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // No catch here, so a query error reaches the caller, but the cursor is closed and
            // memory released first.
            SQLiteDatabase.releaseMemory();
        }

        return items;
    }

    public boolean insert(AreaRecord item) {
        boolean status = false;
        try {
            ContentValues values = new ContentValues();

            values.put("cid", item.getCid());
            values.put("codeName", item.getCodeName());
            values.put("sort", Integer.valueOf(item.getSort()));

            // insert reports a failed write, such as a duplicate cid, by returning -1 instead of
            // throwing, which turns into false here.
            int result = (int) db.insert(tableName, null, values);

            status = (result != -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * The cursor must already be on a row; columns are looked up by name, so column order does not
     * matter, and sort becomes text, e.g. a stored 3 gives "3".
     */
    public final AreaRecord fromCursor(Cursor cursor) {
        AreaRecord model = new AreaRecord();

        model.cid = cursor.getString(cursor.getColumnIndex("cid"));
        model.codeName = cursor.getString(cursor.getColumnIndex("codeName"));
        model.sort = String.valueOf(cursor.getInt(cursor.getColumnIndex("sort")));

        return model;
    }

}
