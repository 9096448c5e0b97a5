/*
 * Keeps CacheInfo records in the SQLite table Libtype, created on construction if it is missing.
 * insert writes title to libType, localPath to appCode, remoteUrl to description and sizeBytes to
 * sort, and fromCursor reads the same columns back, so the two mappings must be changed together.
 * findAll returns the rows in ascending sort order, and deleteAll empties the table.
 */
package app.asset.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrelix.domain.CacheInfo;

import java.util.ArrayList;
import java.util.List;

public class LibtypeDao {
	public final String tableName = "Libtype";
	public final String createSql = "create table if not exists Libtype(id "
			+ "varchar(20),libType varchar(20),appCode varchar(20),description varchar(100),sort INTEGER,primary key(id));";
	public final SQLiteDatabase db;

	public LibtypeDao() {
		db = DatabaseHolder.getDatabase();
		db.execSQL(createSql);
	}

	/**
	 * Returns true when at least one row was removed, so calling it on an empty table gives false.
	 */
	public boolean deleteAll() {
		return db.delete(tableName, null, null)!=0;
	}

	/**
	 * Returns null rather than an empty list when the table has no rows.
	 */
	public List<CacheInfo> findAll() {
		List<CacheInfo> libInfos = null;
		Cursor csr = null;
		try{
			csr = db.query(tableName, null, null,null, null, null, "sort asc");
			if(csr.moveToFirst()){
				libInfos = new ArrayList<>();
				for(int i=0;i<csr.getCount();i++){
					CacheInfo libInfo = fromCursor(csr);
					libInfos.add(libInfo);
					csr.moveToNext();
				}
			}
		}finally{
			if(null!=csr)csr.close();
			SQLiteDatabase.releaseMemory();
		}
		return libInfos;
	}
	
	/**
	 * id is the primary key, so inserting an existing id makes db.insert return -1 and the method
	 * returns false; other exceptions are printed and also give false.
	 */
	public boolean insert(CacheInfo libinfo)
	{
		boolean b = false;
		int l;
		try {
			ContentValues cv = new ContentValues();
			cv.put("id", libinfo.getId());
			cv.put("libType", libinfo.getTitle());
			cv.put("appCode", libinfo.getLocalPath());
			cv.put("description", libinfo.getRemoteUrl());
			cv.put("sort", libinfo.getSizeBytes());		
			l = (int) db.insert(tableName, null, cv);
			if(l !=-1){
				b=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return b;		
	}
	
	public final CacheInfo fromCursor(Cursor csr){
		CacheInfo libInfo = new CacheInfo();
		libInfo.id = csr.getString(csr.getColumnIndex("id"));
		libInfo.title = csr.getString(csr
				.getColumnIndex("libType"));
		libInfo.localPath = csr.getString(csr
				.getColumnIndex("appCode"));
		libInfo.remoteUrl = csr.getString(csr
				.getColumnIndex("description"));
		// sort is an INTEGER column; a NULL value reads as 0.
		libInfo.sizeBytes = csr.getInt(csr
				.getColumnIndex("sort"));
		return libInfo;
	}
}
