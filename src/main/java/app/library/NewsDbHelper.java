/*
 * Creates and migrates a local SQLite database holding news categories and news entries. onCreate
 * builds both tables at the current schema. onUpgrade adds the NewsList columns introduced in
 * versions 2 and 3, and its checks cascade, so a version-1 database gets all five columns in one
 * upgrade.
 */
package app.library;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NewsDbHelper extends SQLiteOpenHelper {

    public final static String DATABASE_NAME = "News.db";
    /**
     * Raising this requires a matching branch in onUpgrade, and onCreate's SQL must list the same
     * columns.
     */
    public final static int DATABASE_VERSION = 3;

    /**
     * Counts are stored as text, and SQLite does not enforce varchar lengths.
     */
    public final String createCategoryTableSql = "create table if not exists CategoryName(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "CategoryName varchar(20),  NewsCount varchar(5) );";
    /**
     * Under SQLite's affinity rules, a Date column declared as "long" gets NUMERIC affinity.
     */
    public final String createNewsTableSql = "create table if not exists NewsList(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
            "CategoryName varchar(20),  NewsCount varchar(5), Title varchar(20), "+
            "Date long, "+"sourceType1 varchar(20), sourceType2 varchar(20), totalFileCount varchar(20), "+
            "Filename1 varchar(20), Filename2 varchar(20), Filename3 varchar(20), "+
            "URL1 varchar(500), URL2 varchar(500), URL3 varchar(500), "+
            "Content varchar(10000), activityId varchar(100), topicId varchar(100),needsLogIn varchar(20) default 'False',ContentId varchar(20),ShareUrl varchar(200));";


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createCategoryTableSql);
        db.execSQL(createNewsTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE NewsList ADD COLUMN activityId varchar(100)");
            db.execSQL("ALTER TABLE NewsList ADD COLUMN topicId varchar(100)");
            // Added without the 'False' default that onCreate declares, so rows from an upgraded
            // database hold NULL here.
            db.execSQL("ALTER TABLE NewsList ADD COLUMN needsLogIn varchar(20)");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE NewsList ADD COLUMN ShareUrl varchar(200)");
            db.execSQL("ALTER TABLE NewsList ADD COLUMN ContentId varchar(20)");

        }
    }


    /**
     * The version passed here is what SQLiteOpenHelper compares against the stored version when
     * deciding whether to call onUpgrade.
     */
    public NewsDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                        int version) {
        super(context, name, factory, version);
    }

    public NewsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
