/*
 * Opens the shared SQLite file under AppStorage.filesDir on the first getDatabase call, runs the
 * label schema setup once, and returns the same handle afterwards.
 */
package app.asset.store;

import android.database.sqlite.SQLiteDatabase;

import com.ralrelix.domain.AppStorage;

import app.core.LabelSchemaUpgrader;

public class DatabaseHolder {
  public static SQLiteDatabase database;
  public static boolean initialized;

  public static SQLiteDatabase getDatabase() {
    if (!initialized) {
      String path = AppStorage.filesDir + "/" + "exampleapp" + ".db";
      database = SQLiteDatabase.openOrCreateDatabase(path, null);
      // SQLite leaves foreign keys off per connection, so DPage's cascade delete needs this.
      database.execSQL("PRAGMA foreign_keys=ON;");
      initialized = true;

      // Brings the label tables of an older database up to the current columns.
      LabelSchemaUpgrader upgrader = new LabelSchemaUpgrader();
      upgrader.createSchemaIfNew();
      upgrader.upgradeSchema();
    }
    return database;
  }
};
