package app.asset.store;

import android.database.sqlite.SQLiteDatabase;

import com.ralrelix.domain.AppStorage;

public class DatabaseHolder {
  public static SQLiteDatabase database;
  public static boolean initialized;

  public static SQLiteDatabase getDatabase() {
    if (!initialized) {
      String path = AppStorage.filesDir + "/" + "exampleapp" + ".db";
      database = SQLiteDatabase.openOrCreateDatabase(path, null);
      database.execSQL("PRAGMA foreign_keys=ON;");
      initialized = true;
    }
    return database;
  }
};
