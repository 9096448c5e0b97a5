/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteStatement of the SQLite Android Bindings
 * (sqlite.org/android), which no package registry serves. It has only the members the app calls
 * and hands them on to android.database.sqlite.SQLiteStatement, which Robolectric serves.
 */
package org.sqlite.database.sqlite;

public final class SQLiteStatement {

	private final android.database.sqlite.SQLiteStatement statement;

	SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
		this.statement = statement;
	}

	public void bindString(int index, String value) {
		statement.bindString(index, value);
	}

	public long simpleQueryForLong() {
		return statement.simpleQueryForLong();
	}

	public void close() {
		statement.close();
	}
}
