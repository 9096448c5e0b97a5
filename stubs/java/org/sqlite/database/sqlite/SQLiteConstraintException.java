/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteConstraintException of the SQLite Android
 * Bindings (sqlite.org/android), which no package registry serves. The stand-in SQLiteDatabase
 * throws it where android.database.sqlite reports a constraint failure.
 */
package org.sqlite.database.sqlite;

public class SQLiteConstraintException extends android.database.sqlite.SQLiteException {

	public SQLiteConstraintException(String error) {
		super(error);
	}
}
