/*
 * Stores the last reading position of each book per device in SQLite; the primary key allows at
 * most one row per book and device pair. Positions can be read for one device, for all devices, or
 * as the row that sorts last by syncUpdateTime. Writes use separate calls: insertPosition creates
 * a row and fails if one already exists, while the update methods change only existing rows. Every
 * method closes its cursor and calls SQLiteDatabase.releaseMemory in a finally block.
 */
package app.reading.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import annotation.ReadingPosition;

import app.asset.store.DatabaseHolder;

import java.util.ArrayList;
import java.util.List;

public class LastPositionStore {
	public final String tableName = "EpubLastPage";

	public String createSql = "create table if not exists "
		+ "EpubLastPage("
			+ "bookSerialId varchar(200),"			
			+ "position varchar(100),"
			+ "device varchar(100),"
			+ "syncObjectId varchar(200),"
			+ "syncCreateTime long default 0,"
			+ "syncUpdateTime long default 0,"
			+ "syncTime long default 0,"
			+ "syncStatus varchar(10)  default '0',"
			+ "primary key(bookSerialId, device),"
			+ "FOREIGN KEY(bookSerialId) REFERENCES Asset(serialId) ON DELETE CASCADE);";

	
	public SQLiteDatabase db;

	public LastPositionStore() {
		// 透過DatabaseHolder取得資料庫實體
		db = DatabaseHolder.getDatabase();
		
		db.execSQL(createSql);
	}
	
	/**
	 * Returns null when no row matches or when the query throws; the primary key allows at most
	 * one match.
	 */
	public ReadingPosition findPosition(String bookSerialId,String device) {
		Cursor cursor = null;
		ReadingPosition position = null;
		
		try {
			cursor = db.query(tableName, null, "bookSerialId=? and device=?", new String[]{bookSerialId,device}, null, null, null);

			// 根據查詢結果建立ReadingPosition物件
			if(cursor.moveToFirst()) {
				for(int i = 0;i < cursor.getCount();i++) {
					position = new ReadingPosition(
						bookSerialId,
						device,
						cursor.getString(cursor.getColumnIndex("position"))
					);
					
					cursor.moveToNext();
				}
			}
		} catch(Exception e) {
		} finally {
			if(cursor != null)
				cursor.close();
			
			// 釋出SQLite緩衝記憶體
			SQLiteDatabase.releaseMemory();
		}
		
		return position;
	}
	
	/**
	 * Rows come back in ascending syncUpdateTime order. The result is null, not an empty list,
	 * when there are no rows or the query fails.
	 */
	public List<ReadingPosition> findPositions(String bookSerialId) {
		Cursor cursor = null;
		List<ReadingPosition> positions = null;
		
		try {
			cursor = db.query(tableName, null, "bookSerialId=?", new String[]{ bookSerialId }, null, null, "syncUpdateTime");
			
			if(cursor.moveToFirst()) {
				positions = new ArrayList<ReadingPosition>();
				
				for(int i = 0;i < cursor.getCount();i++) {
					positions.add(new ReadingPosition(
						bookSerialId,
						cursor.getString(cursor.getColumnIndex("device")),
						cursor.getString(cursor.getColumnIndex("position"))
					));
					
					cursor.moveToNext();
				}
			}
		} catch(Exception e) {
		} finally {
			if(cursor != null)
				cursor.close();
			
			// 釋出SQLite緩衝記憶體
			SQLiteDatabase.releaseMemory();
		}
		
		return positions;
	}
	
	/**
	 * Overwrites position while walking rows in ascending syncUpdateTime order, so the last row,
	 * the one with the largest syncUpdateTime, is returned; the result is null when there are no
	 * rows. This class's inserts and updates never set syncUpdateTime, so rows written only here
	 * keep the default of 0.
	 */
	public ReadingPosition findLatestPosition(String bookSerialId) {
		Cursor cursor = null;
		ReadingPosition position = null;
		
		try {
			cursor = db.query(tableName, null, "bookSerialId=?", new String[]{bookSerialId}, null, null, "syncUpdateTime");

			// 根據查詢結果建立ReadingPosition物件
			if(cursor.moveToFirst()) {
				for(int i = 0;i < cursor.getCount();i++) {
					position = new ReadingPosition(
						bookSerialId,
						cursor.getString(cursor.getColumnIndex("device")),
						cursor.getString(cursor.getColumnIndex("position"))
					);
					
					cursor.moveToNext();
				}
			}
		} catch(Exception e) {
		} finally {
			if(cursor != null)
				cursor.close();
			
			// 釋出SQLite緩衝記憶體
			SQLiteDatabase.releaseMemory();
		}
		
		return position;
	}
	
	/**
	 * Returns false and leaves the stored row unchanged when a row for this book and device
	 * already exists; updatePosition handles that case.
	 */
	public boolean insertPosition(ReadingPosition position) {
		boolean result = false;
		
		ContentValues values = new ContentValues();
		values.put("bookSerialId", position.getBookSerialId());
		values.put("position", position.getPosition());
		values.put("device", position.getDevice());
		
		try {
			long id = db.insertOrThrow(tableName, null, values);
			
			if(id != -1)
				result = true;
		} catch(Exception e) {
			// 插入時有碰撞則忽略
			if(!(e instanceof SQLiteConstraintException))
				e.toString();
		} finally {
			// 釋出SQLite緩衝記憶體
			SQLiteDatabase.releaseMemory();
		}

		values.clear();
		
		return result;
	}
	
	public boolean updateDeviceAndPosition(ReadingPosition position) {
		boolean result = false;
		
		ContentValues values = new ContentValues();
		values.put("device", position.getDevice());
		values.put("position", position.getPosition());
		
		try {
			// update returns the number of affected rows and never -1, so the result is true
			// whenever no exception is thrown, even when no row matched. The device value written
			// is the same one matched in the where clause.
			long id = db.update(tableName, values, "bookSerialId=? and device=?", new String[]{ position.getBookSerialId(),position.getDevice() });

			if(id != -1)
				result = true;
		} catch(Exception e) {
			// 更新失敗時回傳false
		} finally {
			// 釋出SQLite緩衝記憶體
			SQLiteDatabase.releaseMemory();
		}

		values.clear();
		
		return result;
	}
	
	public boolean updatePosition(ReadingPosition position) {
		boolean result = false;
		
		ContentValues values = new ContentValues();
		values.put("position", position.getPosition());
		
		try {
			long id = db.update(tableName, values, "bookSerialId=? and device=?", new String[]{ position.getBookSerialId(),position.getDevice() });
		
			if(id != -1)
				result = true;
		} catch(Exception e) {
			// 更新失敗時回傳false
		} finally {
			// 釋出SQLite緩衝記憶體
			SQLiteDatabase.releaseMemory();
		}
		
		values.clear();
		
		return result;
	}
}
