/*
 * Opens the app's SQLite database once per process and makes sure every table it uses exists.
 * openDatabase is the only method. On its first call it loads the native sqliteX library, opens or
 * creates vil.db in a databases folder next to the app's files folder, and turns on foreign keys.
 * It then supplies the encryption key, runs each create-table constant, and hands off to
 * EbookSchemaUpgrader. The handle is kept in the static database field and the initialized flag,
 * so later calls skip all setup and return the same handle.
 */
package database;

import java.io.File;

import org.sqlite.database.sqlite.SQLiteDatabase;

import com.ralrelix.domain.AppStorage;

import app.core.EbookSchemaUpgrader;
import sync.SyncStatus;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;

/**
 * 開啟 SQLite 資料庫並建立資料表
 * 
 */
public class DatabaseHelper {
	/**資源收聽**/
	public static final String createResourceListenSql = "create table if not exists " +
			"ResourceListen(id varchar(30) PRIMARY KEY, Category_Title varchar(30), Category_Type varchar(10), nowPage varchar(10), Category varchar(10), Title varchar(50), No varchar(5), " +
			"Library_Count varchar(5), MediaType_Count varchar(5), URL_COUNT varchar(5), type varchar(20), type1 varchar(20), type2 varchar(20), type3 varchar(20), " +
			"type4 varchar(20), Date varchar(15), Description varchar(500), URL1 varchar(200), URL2 varchar(200), URL3 varchar(200), URL4 varchar(200), URL5 varchar(200), " +
			"URL6 varchar(200), URL7 varchar(200), URL8 varchar(200), URL9 varchar(200), URL10 varchar(200), isDownload varchar(5), isMP3orNOT varchar(5), " +
			"downloadTime long default 0, isResource varchar(5), Status varchar(20) );";

	/**
	 * Maps a downloaded URL, which is the primary key, to its saved file name and owning resource
	 * id, so inserting the same URL a second time conflicts with the existing row.
	 */
	public static final String createResourceParseFileSql = "create table if not exists resourceParseFile(URL varchar(200) PRIMARY KEY, fileName varchar(200), relatedResourceId varchar(50) );";
	
	/**電子書**/
	public static final String createEDotBookSql = "create table if not exists " +
			"EDotBook(id varchar(50) PRIMARY KEY, SID varchar(50), Title varchar(50), Author varchar(30), Publisher varchar(20), PublishYear varchar(10), " +
			"Category varchar(30), CollectionLibraryText varchar(30), MediaTypesText varchar(50), MediaType1 varchar(20), MediaType2 varchar(20), MediaType3 varchar(20), " +
			"MediaType4 varchar(20), MediaType5 varchar(20), LibraryName varchar(20), MediaType_Count varchar(5), loanable varchar(10), downloadable varchar(10), " +
			"downloadable1 varchar(10), downloadable2 varchar(10), loanable1 varchar(10), loanable2 varchar(10), isDownload varchar(10), isMP3orNOT varchar(5), " +
			"Status varchar(20), downloadTime long default 0, collectionLibraryName varchar(200) );";

	/**
	 * Has exactly the same columns as EDotBook, so MP3 titles and e-books can be read with the
	 * same column names.
	 */
	public static final String createMP3Sql = "create table if not exists " +
			"MP3(id varchar(50) PRIMARY KEY, SID varchar(50), Title varchar(50), Author varchar(30), Publisher varchar(20), PublishYear varchar(10), " +
			"Category varchar(30), CollectionLibraryText varchar(30), MediaTypesText varchar(50), MediaType1 varchar(20), MediaType2 varchar(20), MediaType3 varchar(20), " +
			"MediaType4 varchar(20), MediaType5 varchar(20), LibraryName varchar(20), MediaType_Count varchar(5), loanable varchar(10), downloadable varchar(10), " +
			"downloadable1 varchar(10), downloadable2 varchar(10), loanable1 varchar(10), loanable2 varchar(10), isDownload varchar(10), isMP3orNOT varchar(5), " +
			"Status varchar(20), downloadTime long default 0, collectionLibraryName varchar(200) );";

	/**
	 * Because seq is an INTEGER PRIMARY KEY, SQLite assigns it when omitted, and id is not unique,
	 * so one book can have many chapter rows.
	 */
	public static final String createEDotBookChapterSql = "create table if not exists EDotBookChapter( seq Integer primary key," +
			"id varchar(50) , mediaType varchar(50), chapterTitle varchar(200), saveType int default 0, " +
			"fileUrl varchar(200), downloadStatus int default 0 );";

	/**
	 * Each row stores a whole book as one JSON text, and bookId has no unique constraint, so
	 * repeated saves of one book add rows.
	 */
	public static final String createExternalResourceSql = "create table if not exists ExternalResource(" +
			"seq integer primary key," +
			"bookId varchar(50)," +
			"bookJsonData text);";

	/**歷史**/
	public static final String createHistorySql = "create table if not exists " +
			"History(seq INTEGER PRIMARY KEY AUTOINCREMENT, bookId varchar(50), title varchar(50), author varchar(30), publisher varchar(20), " +
			"publishYear varchar(10), description text, memo text, expireDate long, canContinue long default 0, renewDescription text, " +
			"category varchar(30), collectionLibraryText varchar(30), mediaTypesText varchar(50), userId text, libraryMediaJson text );";

	/** 外部讀取資料表 **/
	public static final String createExternalCloudSql = "create table if not exists ExternalCloud(" +
			"serialId INTEGER primary key, " +
			"bookId varchar(200) not null, " +
			"mediaType varchar(100), " +
			"title varchar(200), " +
			"author varchar(200), " +
			"publisher varchar(200), " +
			"publishYear varchar(200), " +
			"description text, " +
			"userId varchar(200), " +
			"saveType int default 0, " +
			"downloadTime long default 0, " +
			"collectionLibraryText varchar(100) " +
			");";
	
	/** 內建書 **/
	public static final String createAssetBookSql = "create table if not exists AssetBook(" +
			"id varchar(50) PRIMARY KEY, SID varchar(50), Title varchar(50), Author varchar(30), Publisher varchar(20), " +
			"PublishYear varchar(10), Category varchar(30), CollectionLibraryText varchar(30), MediaTypesText varchar(50), " +
			"MediaType varchar(20), LibraryName varchar(20), MediaType_Count varchar(5), loanable varchar(10), downloadable varchar(10), " +
			"isDownload varchar(10), isMP3orNOT varchar(5), Status varchar(20), downloadTime long default 0, collectionLibraryName varchar(200) " +
			");";
	
	/** 書籤 **/
	public static final String createEDotBookLabelSql = "create table if not exists EDotBookLabel ( seq Integer primary key," +
			"id varchar(50) , chapterTitle varchar(200),chapterPosition integer,title varchar(200)," +
			"mSeconds long, mediaType varchar(50), userId varchar(200)," +
			"syncObjectId varchar(200),syncCreateTime long default 0," +
			"syncUpdateTime long default 0,syncTime long default 0," +
			"syncStatus varchar(100) default '" + SyncStatus.ACTIVE.getValue() + "'" +
			");";

	/**最後的位置**/
	public static final String createLastPlaceSql = "create table if not exists LastPlace(" +
			"seq Integer primary key, " +
			"bookId varchar(50), " +
			"chapter integer, " +
			"holdId varchar(50), " +
			"mediaType varchar(50), " +
			"position double, " +
			"sentence integer, " +
			"uid varchar(100), " +
			"spineId varchar(50), " +
			"syncObjectId varchar(200)," +
			"syncCreateTime long default 0," +
			"syncUpdateTime long default 0," +
			"syncTime long default 0," +
			"syncStatus varchar(100) default '" + SyncStatus.ACTIVE.getValue() + "'" +
			");";


	/** 資料庫元件 **/
	public static SQLiteDatabase database;

	/** SQL終止符號 **/
	public static final String sqlTerminator = ";";
	/** 初始化 **/
	public static boolean initialized = false;

	/**
	 * 開啟資料庫
	 * @return SQLiteDatabase 資料庫元件
	 */
	public static SQLiteDatabase openDatabase() {
		// Guards all setup, so only the first call loads the library, opens the file and creates
		// tables; later calls fall through to the return.
		if (!initialized) {

			// The native library must be loaded before any SQLiteDatabase call below can run.
			System.loadLibrary("sqliteX");

			// Every occurrence of "files" is removed, not only the last folder, so
			// "/data/app/files" becomes "/data/app/" and then "/data/app/databases/".
			String databaseFolderPath = AppStorage.filesDir.replace("files", "");

			databaseFolderPath += "databases/";
			File f = new File(databaseFolderPath);
			// mkdir creates only the last folder, so this relies on the parent folder already
			// existing.
			if (!f.exists()) {
				f.mkdir();
			}
			String databasePath = databaseFolderPath + "vil.db";

			f = new File(databasePath);

			// A null cursor factory means queries return default cursors, and the file is created
			// if it is missing.
			database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);

			database.execSQL("PRAGMA foreign_keys=ON;");

			// 資料庫加密金鑰
			byte[] dbKey = { 'D', 'B', '_', 'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };

			// 首次執行時以 rekey 設定金鑰，之後以 key 開啟
			if (!NtlApplication.testDone) {
				// On the first run, rekey sets the key for this database, and markTestDone records
				// that this step is done so the next start takes the key branch.
				database.execSQL("PRAGMA rekey = '" + new String(dbKey) + "';");
				NtlApplication.markTestDone();
			}else{
				// Later runs supply the same key bytes so that the encrypted file can be read.
				database.execSQL("PRAGMA key = '" + new String(dbKey) + "';");
			}

			

			// Keying happens before any table is created, so every create statement below runs
			// against the keyed database. Because each statement uses "if not exists", tables and
			// rows that already exist are left as they are.
			database.execSQL(createResourceListenSql);// 資源收聽

			database.execSQL(createEDotBookSql);// 電子書

			database.execSQL(createMP3Sql);// MP3

			database.execSQL(createAssetBookSql);// 內建書
			
			database.execSQL(createHistorySql);// 歷史

			// LastPlace and EDotBookLabel get their syncStatus default from SyncStatus.ACTIVE when
			// this class loads. A table that already exists keeps the default it was created with.
			database.execSQL(createLastPlaceSql);// 最新的位置

			database.execSQL(createExternalCloudSql);//外部讀取暫存

			database.execSQL(createResourceParseFileSql);

			database.execSQL(createEDotBookChapterSql);

			database.execSQL(createEDotBookLabelSql);

			database.execSQL(createExternalResourceSql);

			// The flag is set before the upgrader runs, so any call back into openDatabase from
			// there returns the open handle instead of repeating setup.
			initialized = true;

			// Brings a database made by an older version up to the current columns.
			EbookSchemaUpgrader upgrader = new EbookSchemaUpgrader();
			// Runs after every table above exists, so the upgrader sees the full current set of
			// tables.
			upgrader.createSchemaIfNew();
			// Adds columns to a database made by an older version, because "create if not exists"
			// never changes a table that is already there.
			upgrader.upgradeSchema();
		}

		// Returns the shared static handle, so every caller uses one connection.
		return database;
	}

}
