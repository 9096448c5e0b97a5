/*
 * Brings the ebook database opened through DatabaseHelper up to SCHEMA_VERSION by running ALTER
 * TABLE steps inside one transaction. The constructor opens the database and builds the step
 * table. createSchemaIfNew stamps a brand-new database with the current version, and upgradeSchema
 * replays the missing steps for an older one. Calling createSchemaIfNew first on a version-0
 * database leaves upgradeSchema nothing to do.
 */
package app.core;

import database.DatabaseHelper;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class EbookSchemaUpgrader {
  public static final int SCHEMA_VERSION = 12;
  /**
   * Row i holds the statements that move the schema from version i to i+1, so the array needs
   * SCHEMA_VERSION rows (twelve here), and a row is empty when that version added nothing.
   */
  public final String[][] upgradeStatements;
  public SQLiteDatabase database;

  public EbookSchemaUpgrader() {
    this.upgradeStatements = new String[][]{
        {/* version 0 -> version 1 */
        },
        {/* version 1 -> version 2 */
        },
        {/* version 2 -> version 3 */
            "ALTER TABLE EDotBookLabel ADD COLUMN mediaType varchar(50);"
        },
        {/* version 3 -> version 4 */
        },
        {/* version 4 -> version 5 */
            "ALTER TABLE EDotBook ADD COLUMN collectionLibraryName varchar(200);",
            "ALTER TABLE MP3 ADD COLUMN collectionLibraryName varchar(200);"
        },
        {/* version 5 -> version 6 */
          "ALTER TABLE EDotBookLabel ADD COLUMN userId varchar(200);",
        },
        {/* version 6 -> version 7 */
            "ALTER TABLE EDotBookLabel ADD COLUMN syncObjectId varchar(200);",
            "ALTER TABLE EDotBookLabel ADD COLUMN syncCreateTime long default 0;",
            "ALTER TABLE EDotBookLabel ADD COLUMN syncUpdateTime long default 0;",
            "ALTER TABLE EDotBookLabel ADD COLUMN syncTime long default 0;",
            "ALTER TABLE EDotBookLabel ADD COLUMN syncStatus varchar(100) default 'active';"
        },
        {/* version 7 -> version 8 */
          "ALTER TABLE EDotBookChapter ADD COLUMN saveType int default 0;",
        },
        {/* version 8 -> version 9 */
          "ALTER TABLE Ebook ADD COLUMN downloadTime long default 0;",
          "ALTER TABLE EDotBook ADD COLUMN downloadTime long default 0;",
          "ALTER TABLE ResourceListen ADD COLUMN downloadTime long default 0;",
          "ALTER TABLE MP3 ADD COLUMN downloadTime long default 0;",
        },
        {/* version 9 -> version 10 */
          "ALTER TABLE ExternalCloud ADD COLUMN downloadTime long default 0;"
        },
        {/* version 10 -> version 11 */
          "ALTER TABLE LastPlace ADD COLUMN spineId varchar(50);",
        },
        {/* version 11 -> version 12 */
          "ALTER TABLE EDotBookChapter ADD COLUMN downloadStatus int default 0;",
        },
    };
    this.database = DatabaseHelper.openDatabase();
  }

  public void createSchemaIfNew() {
    final SQLiteDatabase db = database;
    // Version 0 marks a database that was never stamped, so it gets the current number without
    // running any step.
    if (db.getVersion() == 0) {
      try {
        db.beginTransaction();
        db.setVersion(SCHEMA_VERSION);
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
        SQLiteDatabase.releaseMemory();
      }
    }
  }

  public void upgradeSchema() {
    final SQLiteDatabase db = database;
    if (db.needUpgrade(SCHEMA_VERSION)) {
      db.beginTransaction();
      final int oldVersion = db.getVersion();
      try {
        // Example: a database at version 8 runs rows 8, 9, 10 and 11, then is stamped 12.
        for (int version = oldVersion; version < SCHEMA_VERSION;) {
          final String[] statements = upgradeStatements[version];
          for (int i = 0; i < statements.length; ++i) {
            // A failing statement, such as adding a column that already exists, is skipped and the
            // rest of the row still runs.
            try {
              db.execSQL(statements[i]);
            } catch (Exception e) {
              /* Ignore the sql error */
            }
          }
          onVersionUpgraded(version);
          ++version;
        }
        // Any exception that reaches the outer catch skips setTransactionSuccessful, so
        // endTransaction rolls everything back and the stored version is unchanged.
        db.setVersion(SCHEMA_VERSION);
        db.setTransactionSuccessful();
      } catch (Exception e) {
        /* Ignore the caught exceptions. */
      } finally {
        db.endTransaction();
        SQLiteDatabase.releaseMemory();
      }
    }
  }

  /**
   * Called after each step with the version that step started from; the body is empty, and final
   * blocks overriding.
   */
  public final void onVersionUpgraded(int oldVersion) {}
}
