/*
 * Keeps one sync time per key in the SQLite table CloudSyncTime, whose primary key theKey allows
 * each key once. Each instance opens the database through DatabaseHelper and creates the table if
 * missing; the read, insert and update methods catch their own exceptions and each ends with
 * SQLiteDatabase.releaseMemory.
 */
package sync;

import android.content.ContentValues;
import android.database.Cursor;

import database.DatabaseHelper;

import org.sqlite.database.sqlite.SQLiteConstraintException;
import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * 同步時間的儲存器
 * 
 */
public class SyncTimeStore {

	public final String tableName = "CloudSyncTime";
	public final String createTableSql = "create table if not exists CloudSyncTime"
			+ "(theKey varchar(200),timeValue long default 0,"
			+ "primary key(theKey));";
	// 開啟資料庫
	public SQLiteDatabase database;

	/**
	 * 建構子
	 */
	public SyncTimeStore() {
		database = DatabaseHelper.openDatabase();
		database.execSQL(createTableSql);
	}

	/**
	 * 取得上次同步時間點
	 * 
	 * @param key
	 *            同步時間的key
	 * @return
	 */
	public long getLastSyncTime(String key) {
		// 0 is returned when the key has no row or the query fails, which CloudSyncBase takes as
		// never synced.
		long lastSyncTime = 0;
		// =================
		Cursor cursor = null;
		try {
			cursor = database.query(tableName, new String[] { "timeValue" }, "theKey=?", 
					new String[] { key }, null, null, null);
			if (cursor.moveToFirst()) {
				// The primary key allows at most one row, so the loop reads a single value.
				for (int i = 0; i < cursor.getCount(); i++) {
					lastSyncTime = cursor.getLong(0);
					cursor.moveToNext();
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
		// =================
		return lastSyncTime;
	}

	/**
	 * 第一次同步，新增時間記錄
	 * 
	 * @param key
	 *            同步時間的key
	 * @param lastSyncTime
	 *            最近同步時間
	 */
	public void insertSyncTime(String key, long lastSyncTime) {

		int ret = 0;
		// 建立新的記錄
		ContentValues values = new ContentValues();
		values.put("theKey", key);
		values.put("timeValue", lastSyncTime);
		// 寫入係資料庫中

		try {
			// insertOrThrow raises on a duplicate key; that constraint error is swallowed, so
			// inserting an existing key keeps the old time.
			long id = database.insertOrThrow(tableName, null, values);
			ret = id < -1 ? -1:id == -1 ? 0:1;
		} catch (Exception e) {
			if (e instanceof SQLiteConstraintException) {
			} else {
				e.toString();
			}
		} finally {
			SQLiteDatabase.releaseMemory();
		}
		values.clear();
	}

	/**
	 * 第N次同步，更新時間記錄
	 * 
	 * @param key
	 *            同步時間的key
	 * @param lastSyncTime
	 *            最近同步時間
	 */
	public void updateSyncTime(String key, long lastSyncTime) {
		// 要更新的欄位
		ContentValues values = new ContentValues();
		values.put("timeValue", lastSyncTime);
		// 更新資料記錄。
		try {
			// Changes only an existing row; a key with no row is left absent and no error is
			// raised.
			database.update(tableName, values, "theKey=?", new String[] { key });
		} catch (Exception e) {
			if (e instanceof SQLiteConstraintException) {
			} else {
				e.toString();
			}
		} finally {
			SQLiteDatabase.releaseMemory();
		}
		values.clear();
	}
}
