/*
 * Stores last playback positions in the LastPlace SQLite table and maps each row to a MediaItem by
 * reusing MediaItem's general fields. title holds bookId, trackNumber holds chapter, path holds
 * spineId, artist holds holdId, album holds mediaType, rating holds position, year holds sentence
 * and genre holds uid. insert and update write rows, and every reader converts rows through
 * readRecord. The constructor opens one database handle, which all methods share. deleteAll,
 * findByObject, findLatestActive, insert and update swallow exceptions and report false or null
 * instead, while getAll and getUpdatedByUser let exceptions propagate.
 */
package app.library;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.download.MediaItem;
import org.apache.commons.codec.digest.DigestUtils;

import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;
import database.DatabaseHelper;

public class LastPlaceDao {
	public SQLiteDatabase database;
	/**
	 * Concatenated into the SQL text of deleteAll and update, and passed as the table argument to
	 * the query and insert calls.
	 */
	public final String tableName = "LastPlace";
	
	public LastPlaceDao() {
		
		database = DatabaseHelper.openDatabase();
	} 
	
	/**
	 * 移除全部最後播放狀態
	 */
	public void deleteAll() {
		try {			
			database.execSQL("delete from " + tableName);			
		} catch (Exception ex) {		
			ex.toString();
		} finally {			
			// Runs after both success and failure, as in every method of this class.
			SQLiteDatabase.releaseMemory();
		}
		
	}
	
	/**
	 * 取出全部最後播放狀態
	 */
	public List<MediaItem> getAll() {
		List<MediaItem> retVal = new ArrayList<MediaItem>();
		
		Cursor cursor = null;
		try {			
			cursor = database.query(tableName, null, null, null, null, null, null);
			
			// 取出查詢結果
			if (cursor.moveToFirst()) {				
				// moveToFirst has already put the cursor on the first row, so reading before
				// moveToNext visits each of the getCount rows exactly once.
				for (int i = 0; i < cursor.getCount(); ++i) {					
					retVal.add(readRecord(cursor));
					cursor.moveToNext();
				}				
			}
			
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			
			SQLiteDatabase.releaseMemory();
		}
		
		return retVal;		
	}

	/**
	 * 取出修改時間 >= 同步資料時間的資料，表示有變更
	 */
	public List<MediaItem> getUpdatedByUser(String deviceId, String accountName) {
		List<MediaItem> retVal = new ArrayList<MediaItem>();
		
		Cursor cursor = null;
		try {			
			// A row matches only when its syncUpdateTime is at or after its syncTime, meaning it
			// changed after its last sync. The account name is compared in its MD5 hex form from
			// encodeOrEmpty.
			cursor = database.query(tableName, null, "uid=? and syncUpdateTime >= syncTime", new String[]{encodeOrEmpty(accountName)}, null, null, null);
			
			// 取出查詢結果
			if (cursor.moveToFirst()) {				
				for (int i = 0; i < cursor.getCount(); ++i) {					
					retVal.add(readRecord(cursor));
					cursor.moveToNext();
				}				
			}
			
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			
			SQLiteDatabase.releaseMemory();
		}
		
		return retVal;		
	}
	
	/**
	 * 以objectId查詢最後播放狀態
	 */
	public MediaItem findByObject(String bookId, String uid, String objectId) {
		MediaItem retVal = null;
		Cursor cursor = null;
		
		try {	
			// Here uid and objectId are compared as given, with null mapped to "" and no hashing.
			// The cursor is never advanced, so when several rows match, the result is built from
			// the first row.
			cursor = database.query(tableName, null, "bookId=? and uid=? and syncObjectId=?", new String[]{bookId, nullToEmpty(uid), nullToEmpty(objectId)}, null, null, null);
			
			// 取出查詢結果
			if (cursor.moveToFirst()) {		
				cursor.getCount();
				for (int i = 0; i < cursor.getCount(); ++i) {	
					retVal = readRecord(cursor);									
				}				
			}		
		} catch(Exception ex) {  // 例外狀況處理
			ex.toString();
		} finally {
			
			if(cursor != null) {
				cursor.close();
			}
			
			SQLiteDatabase.releaseMemory();
		}	

		return retVal;
	}
	
	/**
	 * 找到最新播放的狀態
	 */
	public MediaItem findLatestActive(String bookId, String mediaType, String holdId, String uid) {
		MediaItem retVal = null;
		Cursor cursor = null;
		
		try {	
			// Ordering by syncUpdateTime descending with limit "1" yields the most recently
			// updated active row. The result is null when no row matches or the query throws. Only
			// uid is hashed through encodeOrEmpty here.
			cursor = database.query(tableName, null, "bookId=? and mediaType=? and holdId=? and uid=? and syncStatus='active' ", new String[]{bookId, mediaType, nullToEmpty(holdId), encodeOrEmpty(uid)}, null, null, "syncUpdateTime desc", "1");
			
			// 取出查詢結果
			if (cursor.moveToFirst()) {		
				
				for (int i = 0; i < cursor.getCount(); ++i) {	
					retVal = readRecord(cursor);									
				}				
			}		
		} catch(Exception ex) {  // 例外狀況處理
			ex.toString();
		} finally {
			
			if(cursor != null) {
				cursor.close();
			}
			
			SQLiteDatabase.releaseMemory();
		}	

		return retVal;
	}	
	
	/**
	 * Null or empty input gives "". Any other input gives the lowercase 32-character MD5 hex of
	 * the string's bytes in the platform default charset.
	 */
	public final String encodeOrEmpty(String txt) {
		
		if(TextUtils.isEmpty(txt)) {
			return "";
		} else {
			return DigestUtils.md5Hex(txt.getBytes());
		}
	}
	
	/**
	 * Mapping null to "" keeps SQL NULL out of stored and bound values. In SQLite an "=?" test
	 * against NULL never matches.
	 */
	public final String nullToEmpty(String str) {
		return TextUtils.isEmpty(str) ? "" : str;
	}
	
	/**
	 * 新增最後播放紀錄
	 */
	public boolean insert(MediaItem item) {
		boolean retVal = false;
		ContentValues values = new ContentValues();
		
		values.put("bookId", item.getTitle());
		values.put("chapter", item.getTrackNumber());
		values.put("spineId", item.getPath());
		values.put("holdId", nullToEmpty(item.getArtist()));
		values.put("mediaType", nullToEmpty(item.getAlbum()));
		values.put("position", item.getRating());
		values.put("sentence", item.getYear());
		values.put("uid", nullToEmpty(item.getGenre()));

		values.put("syncCreateTime", item.getCreateTime());
		values.put("syncUpdateTime", item.getUpdateTime());
		values.put("syncTime", item.getSyncTime());
		values.put("syncObjectId", nullToEmpty(item.getObjectId()));
		// With a null status, syncStatus is left out of the insert, so the column takes its table
		// default.
		if (item.getStatus() != null) {
			values.put("syncStatus", item.getStatus());
		}

		try {

			long rowId = database.insert(tableName, null, values);
			// SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
			// success.
			if(rowId > 0) {
				retVal = true;
			}
			
		} catch(Exception ex) {  // 例外狀況處理
			ex.toString();
		} finally {
			SQLiteDatabase.releaseMemory();
		}	
		
		values.clear();		
		
		return retVal;
	}
	
	/**
	 * 修改最後播放紀錄，以書本id、資料類別、保留id為key
	 */
	public boolean update(MediaItem item) {
		// Stays true unless building or running the statement throws. A statement that matches no
		// row still returns true.
		boolean retVal = true;
		
		try {
			StringBuilder sqlStmt = new StringBuilder();
			// 字串值以參數綁定傳入
			List<Object> bindArgs = new ArrayList<Object>();
			
			sqlStmt.append("update " + tableName + " set bookId=? ");
			bindArgs.add(item.getTitle());
			// chapter, position, sentence and the three sync times are written into the SQL as
			// text literals of their getter values instead of as bound arguments.
			sqlStmt.append(", chapter='" + item.getTrackNumber() + "' ");
			sqlStmt.append(", spineId=? ");
			bindArgs.add(item.getPath());
			sqlStmt.append(", holdId=? ");
			bindArgs.add(nullToEmpty(item.getArtist()));
			sqlStmt.append(", mediaType=? ");
			bindArgs.add(nullToEmpty(item.getAlbum()));
			sqlStmt.append(", position=" + item.getRating() + " ");
			sqlStmt.append(", sentence=" + item.getYear() + " ");			

			sqlStmt.append(", uid=? ");
			bindArgs.add(nullToEmpty(item.getGenre()));
			sqlStmt.append(", syncCreateTime=" + item.getCreateTime() + " ");
			sqlStmt.append(", syncUpdateTime=" + item.getUpdateTime() + " ");
			sqlStmt.append(", syncTime=" + item.getSyncTime() + " ");
			// An empty objectId or a null status leaves that column's stored value unchanged
			// instead of clearing it.
			if(!TextUtils.isEmpty(item.getObjectId())) {
				sqlStmt.append(", syncObjectId=? ");
				bindArgs.add(item.getObjectId());
			}
			if(item.getStatus() != null) {
				sqlStmt.append(", syncStatus=? ");
				bindArgs.add(item.getStatus());
			}

			// 找到符合的唯一一筆
			sqlStmt.append(" where seq in (select seq from " + tableName + " where bookId=? ");
			bindArgs.add(String.valueOf(item.getTitle()));
			sqlStmt.append(" and mediaType=? ");
			bindArgs.add(nullToEmpty(item.getAlbum()));
			sqlStmt.append(" and holdId=? ");
			bindArgs.add(nullToEmpty(item.getArtist()));
			sqlStmt.append(" and uid=? ");
			bindArgs.add(nullToEmpty(item.getGenre()));
			sqlStmt.append(" limit 1)");
			
			database.execSQL(sqlStmt.toString(), bindArgs.toArray());
			
			item.getTitle();
			
		} catch(Exception ex) {  // 例外狀況處理
			ex.toString();
			retVal = false;
		} finally {
			SQLiteDatabase.releaseMemory();
		}	
		
		return retVal;
	}	
		
	
	/**
	 * 讀取一筆最後播放狀態
	 * 
	 * @param cursor 查詢結果指標
	 * @return 最後播放狀態
	 */
	public final MediaItem readRecord(Cursor cursor) {
		MediaItem retVal = new MediaItem();

		// Columns are looked up by name, so their order in the table does not matter. The field
		// mapping mirrors the one used by insert.
		retVal.sequence = cursor.getInt(cursor.getColumnIndex("seq"));
		retVal.title = cursor.getString(cursor.getColumnIndex("bookId"));
		retVal.trackNumber = cursor.getInt(cursor.getColumnIndex("chapter"));
		retVal.path = cursor.getString(cursor.getColumnIndex("spineId"));
		retVal.artist = cursor.getString(cursor.getColumnIndex("holdId"));
		retVal.album = cursor.getString(cursor.getColumnIndex("mediaType"));
		retVal.rating = cursor.getDouble(cursor.getColumnIndex("position"));
		retVal.year = cursor.getInt(cursor.getColumnIndex("sentence"));
		retVal.genre = cursor.getString(cursor.getColumnIndex("uid"));	
		

		retVal.objectId = cursor.getString(cursor.getColumnIndex("syncObjectId"));
		
		retVal.createTime = cursor.getLong(cursor.getColumnIndex("syncCreateTime"));
		retVal.updateTime = cursor.getLong(cursor.getColumnIndex("syncUpdateTime"));
		retVal.syncTime = cursor.getLong(cursor.getColumnIndex("syncTime"));
		retVal.status = cursor.getString(cursor.getColumnIndex("syncStatus"));
			
		return retVal;
	}
}
