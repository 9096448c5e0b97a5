/*
 * Caches per-chapter page counts of an EPUB book in SQLite, with one row per book, item, screen
 * width, screen height and font size. The constructor creates the table if it is missing.
 * loadPageCounts reads every count for one layout, and savePageCount adds a single count.
 */
package app.reading.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.asset.store.DatabaseHolder;

import java.util.HashMap;
import java.util.Map;

public class EpubPageCache {
	public final String tableName = "EpubExPagenation";
	/**
	 * Because the primary key includes screen size and font size, a count computed for one layout
	 * never serves another; rows that differ in any of these are kept separately.
	 */
	public final String createSql = "create table if not exists EpubExPagenation("
			+ "bookSerialId Integer not null, "
			+ "itemId varchar(100) not null,"
			+ "screenWidth int default 0,"
			+ "screenHeight int default 0,"
			+ "pageCount int default 0,"
			+ "fontSize int default 0,"
			+ "syncObjectId varchar(200),"
			+ "syncCreateTime long default 0,"
			+ "syncUpdateTime long default 0,"
			+ "syncTime long default 0,"
			+ "syncStatus varchar(10) default '0',"
			+ "primary key(bookSerialId,itemId,screenWidth,screenHeight,fontSize)"
			+ ");";

	public SQLiteDatabase db;
	
	public EpubPageCache() {
		// 透過DatabaseHolder取得資料庫實體
		db = DatabaseHolder.getDatabase();
		
		db.execSQL(createSql);
	}
	
	// 根據bookSerialId刪除資料
	public void deleteByBookId(String bookSerialId) {
		// Removes the book's counts for every layout at once.
		String where = "bookSerialId=?";
		String[] args = {bookSerialId};
		
		db.delete(tableName, where, args);
	}
	
	/**
	 * Returns a map from itemId to pageCount. The map is empty when no row matches and also when
	 * the query throws, so callers cannot tell a miss from a failure.
	 */
	public Map<String,Integer> loadPageCounts(String bookSerialId,int screenWidth,int screenHeight,int fontSize) {
		// 使用map來儲存itemId與pageCount之間的關係
		Map<String,Integer> counts = new HashMap<String, Integer>();

		Cursor cursor = null;
		
		try {
			String[] columns = new String[]{"itemId","pageCount"};
			String selection = "bookSerialId=? and screenWidth=? and screenHeight=? and fontSize=?";
			String[] selectionArgs = {
					bookSerialId,
					String.valueOf(screenWidth),
					String.valueOf(screenHeight),
					String.valueOf(fontSize)
			};
			cursor = db.query(tableName, columns, selection, selectionArgs, null, null, null);

			// 檢查是否有資料
			if(cursor.moveToFirst()) {
				for(int i = 0;i < cursor.getCount();i++) {
					String itemId = cursor.getString(cursor.getColumnIndex("itemId"));
					int pageCount = cursor.getInt(cursor.getColumnIndex("pageCount"));
					
					counts.put(itemId, pageCount);
					
					cursor.moveToNext();
				}
			}
		} catch(Exception e) {
			e.toString();
		} finally {
			if(cursor!=null)
				cursor.close();
			
			// 釋出SQLite緩衝記憶體
			SQLiteDatabase.releaseMemory();
		}
		
		return counts;
	}
	
	/**
	 * insertOrThrow never replaces a row. Saving a key that already exists raises a constraint
	 * exception, which is caught, so the method returns false and the stored count stays
	 * unchanged.
	 */
	public boolean savePageCount(String bookSerialId,String itemId,int screenWidth,int screenHeight,int fontSize,int pageCount) {
		// 儲存結果
		boolean result = false;
		
		try {
			ContentValues values = new ContentValues();
			
			values.put("bookSerialId", bookSerialId);
			values.put("itemId", itemId);
			values.put("screenWidth", screenWidth);
			values.put("screenHeight", screenHeight);
			values.put("fontSize", fontSize);
			values.put("pageCount", pageCount);
			
			long id = db.insertOrThrow(tableName, null, values);
			
			if(id != -1) {
				result = true;
			}
		} catch(Exception e) {
			e.toString();
		} finally {
			// 釋出SQLite緩衝記憶體
			SQLiteDatabase.releaseMemory();
		}

		return result;
	}
}
