/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteDatabase of the SQLite Android Bindings
 * (sqlite.org/android, native library "sqliteX"), which no package registry serves. It has only
 * the members the app calls and hands each of them on to android.database.sqlite.SQLiteDatabase,
 * which Robolectric serves. A constraint failure is rethrown as this package's
 * SQLiteConstraintException, as the bindings do. PRAGMA statements pass through unchanged, so
 * "PRAGMA key/rekey" has no effect on the plain SQLite underneath.
 */
package org.sqlite.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

public final class SQLiteDatabase {

	private final android.database.sqlite.SQLiteDatabase db;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	public static SQLiteDatabase openOrCreateDatabase(String path,
			android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
		return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory));
	}

	public static int releaseMemory() {
		return android.database.sqlite.SQLiteDatabase.releaseMemory();
	}

	public void execSQL(String sql) {
		try {
			db.execSQL(sql);
		} catch (android.database.sqlite.SQLiteConstraintException e) {
			throw new SQLiteConstraintException(e.getMessage());
		}
	}

	public void execSQL(String sql, Object[] bindArgs) {
		try {
			db.execSQL(sql, bindArgs);
		} catch (android.database.sqlite.SQLiteConstraintException e) {
			throw new SQLiteConstraintException(e.getMessage());
		}
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
		try {
			return db.insertOrThrow(table, nullColumnHack, values);
		} catch (android.database.sqlite.SQLiteConstraintException e) {
			throw new SQLiteConstraintException(e.getMessage());
		}
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			return db.update(table, values, whereClause, whereArgs);
		} catch (android.database.sqlite.SQLiteConstraintException e) {
			throw new SQLiteConstraintException(e.getMessage());
		}
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public SQLiteStatement compileStatement(String sql) {
		return new SQLiteStatement(db.compileStatement(sql));
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public int getVersion() {
		return db.getVersion();
	}

	public void setVersion(int version) {
		db.setVersion(version);
	}

	public boolean needUpgrade(int newVersion) {
		return db.needUpgrade(newVersion);
	}
}
