/*
 * Persists LibrarySession objects in the SQLite table Entrance, using the database handed out by
 * DatabaseHolder. The constructor creates the table if it is missing, so an instance is ready to
 * use once it is built. insert writes each session getter into a column whose name does not match
 * it (getAppKey goes into vendor, getDeviceId into homepage, and so on), and fromCursor reads the
 * same columns back into the matching fields, so the two mappings must be changed together. The
 * formats list is flattened into the colibs column as "first,second;" pairs on write and split
 * back on read.
 */
package app.asset.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrelix.domain.LibrarySession;
import com.ralrelix.domain.StringPair;

import java.util.ArrayList;
import java.util.List;

public class EntranceDao {
	public final String tableName = "Entrance";
	/**
	 * id is the primary key, so a second insert with the same client id is rejected; isSelected,
	 * disable and loginRequire get default values when insert leaves them out.
	 */
	public final String createSql = "create table if not exists Entrance(id "
			+ "varchar(200) not null, vendor varchar(200),homepage varchar(50), help varchar(200), description varchar(200),type double(20), historyLend varchar(200), loginMethod varchar(200), deviceLimit varchar(50),"
			+ "sort varchar(100), longitude varchar(200), latitude varchar(200), libtype varchar(200),ralrelixType varchar(200),  disable varchar(10) default '0', loginAPI varchar(200), loginRequire varchar(50) default '0',"
			+ "serviceEndpoint varchar(200), assetType varchar(50), serviceVersion varchar(200),colibs varchar(300), areaStr varchar(200), isSelected boolean default 0, primary key(id));";
	public final SQLiteDatabase db;

	/**
	 * The "if not exists" clause means running the create statement on every construction changes
	 * nothing after the first time.
	 */
	public EntranceDao() {
		db = DatabaseHolder.getDatabase();
		db.execSQL(createSql);
	}

	/**
	 * Returns true when a row was removed; because id is the primary key, at most one row can
	 * match.
	 */
	public boolean deleteEntrance(String entranceId) {
		String where = "id=?";
		String[] whereValue = { entranceId };
		return db.delete(tableName, where, whereValue) != 0;
	}

	/**
	 * Returns null when no row has this id; otherwise builds the session from the single matching
	 * row.
	 */
	public LibrarySession findById(String id) {
		LibrarySession entrance = null;
		String where = "id=?";
		String[] whereValue = { id };
		Cursor csr = null;

		try {
			csr = db.query(tableName, null, where, whereValue, null, null, null);
			if (csr.moveToFirst()) {
				entrance = fromCursor(csr);
			}
		} finally {
			// The cursor is closed and SQLite memory is released even when the query or fromCursor
			// throws.
			if (null != csr)
				csr.close();
			SQLiteDatabase.releaseMemory();
		}
		return entrance;
	}

	/**
	 * Returns null rather than an empty list when the table has no rows, so callers must check for
	 * null.
	 */
	public List<LibrarySession> findAll() {
		List<LibrarySession> entrances = null;
		Cursor csr = null;
		try {
			csr = db.query(tableName, null, null, null, null, null, null);
			if (csr.moveToFirst()) {
				entrances = new ArrayList<LibrarySession>();
				// getCount fixes the number of passes, and moveToNext after each row keeps
				// fromCursor reading a fresh row each time.
				for (int i = 0; i < csr.getCount(); i++) {
					LibrarySession entrance = fromCursor(csr);
					entrances.add(entrance);
					csr.moveToNext();
				}
			}
		} finally {
			if (null != csr)
				csr.close();
			SQLiteDatabase.releaseMemory();
		}
		return entrances;
	}

	/**
	 * Picks rows whose isSelected is 1, which is how a true value written by insert or
	 * updateSelected is stored; returns null when none are selected.
	 */
	public List<LibrarySession> findSelected() {
		List<LibrarySession> entrances = null;
		Cursor csr = null;
		String where = "isSelected=?";
		String[] whereValue = { "1" };
		try {
			csr = db.query(tableName, null, where, whereValue, null, null, null);
			if (csr.moveToFirst()) {
				entrances = new ArrayList<LibrarySession>();
				for (int i = 0; i < csr.getCount(); i++) {
					LibrarySession entrance = fromCursor(csr);
					entrances.add(entrance);
					csr.moveToNext();
				}
			}
		} finally {
			if (null != csr)
				csr.close();
			SQLiteDatabase.releaseMemory();
		}
		return entrances;
	}

	/**
	 * vendor is not unique, so when several rows share it only the first row the query returns is
	 * used; returns null when none match.
	 */
	public LibrarySession findByVendor(String vendor) {
		LibrarySession entrance = null;
		String where = "vendor=?";
		String[] whereValue = { vendor };
		Cursor csr = null;

		try {
			csr = db.query(tableName, null, where, whereValue, null, null, null);
			if (csr.moveToFirst()) {
				entrance = fromCursor(csr);
			}
		} finally {
			if (null != csr)
				csr.close();
			SQLiteDatabase.releaseMemory();
		}
		return entrance;
	}

	/**
	 * Returns false instead of throwing: a duplicate id makes db.insert return -1, and any other
	 * exception is printed and swallowed.
	 */
	public boolean insert(LibrarySession entrance) {
		boolean b = false;
		int l;
		try {
			ContentValues cv = new ContentValues();
			cv.put("id", entrance.getClientId());
			cv.put("vendor", entrance.getAppKey());
			cv.put("homepage", entrance.getDeviceId());
			cv.put("help", entrance.getServerHost());
			cv.put("description", entrance.getCoverUrl());
			cv.put("type", entrance.getLoginPath());
			cv.put("historyLend", entrance.getPlatform());
			cv.put("loginMethod", entrance.getTimeZone());
			cv.put("deviceLimit", entrance.getLocale());
			cv.put("sort", entrance.getAuthToken());
			cv.put("longitude", entrance.getUserAgent());
			cv.put("latitude", entrance.getPartnerId());
			cv.put("libtype", entrance.getSourceCode());
			cv.put("ralrelixType", entrance.getRalrelixType());
			cv.put("disable", entrance.getRegion());
			cv.put("loginAPI", entrance.getSessionId());
			cv.put("loginRequire", entrance.getCallbackUrl());
			cv.put("serviceEndpoint", entrance.getBaseUrl());
			cv.put("assetType", entrance.getTitle());
			cv.put("serviceVersion", entrance.getBookId());
			cv.put("areaStr", entrance.getCategoryId());
			cv.put("isSelected", entrance.isEnabled());

			// colibs is written only for a non-empty formats list; otherwise the column stays NULL
			// and fromCursor leaves formats unset. Example: pairs (a,b) and (c,d) become
			// "a,b;c,d;".
			String coLibs = "";
			if (null != entrance.getFormats() && entrance.getFormats().size() > 0) {
				for (int i = 0; i < entrance.getFormats().size(); i++) {
					coLibs += entrance.getFormats().get(i).getFirst() + "," + entrance.getFormats().get(i).getSecond()
							+ ";";
				}
				cv.put("colibs", coLibs);
			}
			l = (int) db.insert(tableName, null, cv);
			if (l != -1) {
				b = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Writes only the isSelected flag of the row whose id equals getClientId; returns false when
	 * no row has that id.
	 */
	public boolean updateSelected(LibrarySession entrance) {
		ContentValues cv = new ContentValues();
		cv.put("isSelected", entrance.isEnabled());
		String where = "id=?";
		String[] whereValue = { entrance.getClientId() };
		return db.update(tableName, cv, where, whereValue) != 0;
	}

	/**
	 * Reads the row the cursor currently points at and never moves the cursor, so the caller
	 * positions it; columns are looked up by name, so their order in the table does not matter.
	 */
	public final LibrarySession fromCursor(Cursor csr) {
		LibrarySession entrance = new LibrarySession();
		entrance.clientId = csr.getString(csr.getColumnIndex("id"));
		entrance.appKey = csr.getString(csr.getColumnIndex("vendor"));
		entrance.deviceId = csr.getString(csr.getColumnIndex("homepage"));
		entrance.serverHost = csr.getString(csr.getColumnIndex("help"));
		entrance.coverUrl = csr.getString(csr.getColumnIndex("description"));
		entrance.loginPath = csr.getString(csr.getColumnIndex("type"));
		entrance.platform = csr.getString(csr.getColumnIndex("historyLend"));
		entrance.timeZone = csr.getString(csr.getColumnIndex("loginMethod"));
		entrance.locale = csr.getString(csr.getColumnIndex("deviceLimit"));
		entrance.authToken = csr.getString(csr.getColumnIndex("sort"));
		entrance.userAgent = csr.getString(csr.getColumnIndex("longitude"));
		entrance.partnerId = csr.getString(csr.getColumnIndex("latitude"));
		entrance.sourceCode = csr.getString(csr.getColumnIndex("libtype"));
		entrance.ralrelixType = csr.getString(csr.getColumnIndex("ralrelixType"));
		entrance.region = csr.getString(csr.getColumnIndex("disable"));
		entrance.sessionId = csr.getString(csr.getColumnIndex("loginAPI"));
		entrance.callbackUrl = csr.getString(csr.getColumnIndex("loginRequire"));
		entrance.baseUrl = csr.getString(csr.getColumnIndex("serviceEndpoint"));
		entrance.title = csr.getString(csr.getColumnIndex("assetType"));
		entrance.bookId = csr.getString(csr.getColumnIndex("serviceVersion"));
		// A NULL value reads as 0 through getInt, so a row with no flag comes back as not enabled.
		entrance.enabled = (csr.getInt(csr.getColumnIndex("isSelected"))) > 0 ? true : false;
		entrance.categoryId = csr.getString(csr.getColumnIndex("areaStr"));

		// colibs is stored as "first,second;first,second;..."
		String coLibs = csr.getString(csr.getColumnIndex("colibs"));
		List<StringPair> formats = new ArrayList<StringPair>();
		if (null != coLibs && coLibs.length() > 0) {
			// split drops the trailing empty piece left by the final ';', so "a,b;c,d;" yields
			// "a,b" and "c,d".
			String item[] = coLibs.split(";");
			for (int i = 0; i < item.length; i++) {
				String coLib = item[i];
				if (coLib.length() > 0) {
					// The -1 limit keeps an empty second part, so "a," becomes the pair ("a", "").
					String[] subs = coLib.split(",", -1);
					formats.add(new StringPair(subs[0], subs[1]));
				}
			}
			// formats is assigned only when colibs held text; otherwise the field keeps whatever
			// value a new LibrarySession starts with.
			entrance.formats = formats;
		}
		return entrance;
	}
}
