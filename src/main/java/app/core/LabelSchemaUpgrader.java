/*
 * Upgrades the label database from DatabaseHolder to SCHEMA_VERSION 2 in one transaction,
 * following the same steps as the ebook upgrader. Step 0 adds media type, user and sync columns to
 * both label tables, and step 1 adds the cfi column to EbookLabelDAO. createSchemaIfNew stamps a
 * version-0 database as current, so calling it before upgradeSchema skips both steps for a new
 * database.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;

import app.asset.store.DatabaseHolder;

public class LabelSchemaUpgrader {
  public static final int SCHEMA_VERSION = 2;
  /**
   * Row i moves the schema from version i to i+1, so the number of rows must equal SCHEMA_VERSION.
   */
  public final String[][] upgradeStatements;
  public SQLiteDatabase database;

  public LabelSchemaUpgrader() {
    this.upgradeStatements = new String[][]{
        { /* Version 0 -> Version 1 */
            "ALTER TABLE EbookViSiLabelDAO ADD COLUMN mediaType varchar(50);",
            "ALTER TABLE EbookViSiLabelDAO ADD COLUMN userId varchar(200);",
            "ALTER TABLE EbookViSiLabelDAO ADD COLUMN syncObjectId varchar(200);",
            "ALTER TABLE EbookViSiLabelDAO ADD COLUMN syncCreateTime long default 0;",
            "ALTER TABLE EbookViSiLabelDAO ADD COLUMN syncUpdateTime long default 0;",
            "ALTER TABLE EbookViSiLabelDAO ADD COLUMN syncTime long default 0;",
            "ALTER TABLE EbookViSiLabelDAO ADD COLUMN syncStatus varchar(100) default 'active';",
            "ALTER TABLE EbookLabelDAO ADD COLUMN mediaType varchar(50);",
            "ALTER TABLE EbookLabelDAO ADD COLUMN userId varchar(200);",
            "ALTER TABLE EbookLabelDAO ADD COLUMN syncObjectId varchar(200);",
            "ALTER TABLE EbookLabelDAO ADD COLUMN syncCreateTime long default 0;",
            "ALTER TABLE EbookLabelDAO ADD COLUMN syncUpdateTime long default 0;",
            "ALTER TABLE EbookLabelDAO ADD COLUMN syncTime long default 0;",
            "ALTER TABLE EbookLabelDAO ADD COLUMN syncStatus varchar(100) default 'active';"
        },
        {/* Version 1 -> Version 2 */
          "ALTER TABLE EbookLabelDAO ADD COLUMN cfi text;"
        },
    };
    this.database = DatabaseHolder.getDatabase();
  }

  public void createSchemaIfNew() {
    SQLiteDatabase db = database;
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
    SQLiteDatabase db = database;
    // needUpgrade is true only when the stored version is below 2; a database at version 1 runs
    // row 1 alone.
    if (db.needUpgrade(SCHEMA_VERSION)) {
      db.beginTransaction();
      int version = db.getVersion();
      try {
        for (; version < SCHEMA_VERSION; ++version) {
          String[] statements = upgradeStatements[version];
          for (int i = 0; i < statements.length; ++i) {
            // Errors from single statements are ignored, so a column that already exists does not
            // stop the others in the row.
            try {
              db.execSQL(statements[i]);
            } catch (Exception e) {
              /* ignored */
            }
          }
          onVersionUpgraded(version);
        }
        // Reached only if no exception escapes the loop; otherwise the transaction ends without
        // success and rolls back.
        db.setVersion(SCHEMA_VERSION);
        db.setTransactionSuccessful();
      } catch (Exception e) {
        /* ignored */
      } finally {
        db.endTransaction();
        SQLiteDatabase.releaseMemory();
      }
    }
  }

  public final void onVersionUpgraded(int oldVersion) {}
}
