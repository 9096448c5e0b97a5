/*
 * Stores DRM right records in a SQLite table keyed by domain and asset id, and reads them back.
 * Insert and update fill the same columns, adding packageName and updateTime only when they are
 * non-blank, each as the agent's encryptString output of a comma-joined string passed through
 * StringCodec.encode. findAssetId rebuilds that encoded value so it can match the stored column by
 * equality. loadRight parses the JSON in the rights column and checks the decoded updateTime
 * triple against the domain, the asset id and the current clock. On success it writes the current
 * time back through updateRight.
 */
package drm.rights;

import android.content.ContentValues;
import android.database.Cursor;

import com.jaltetix.drm.agent.DrmAgent;
import com.jaltetix.drm.agent.rights.RightObject;

import app.io.DebugLog;
import app.io.StringCodec;

import database.DatabaseHelper;

import java.util.Date;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.sqlite.database.sqlite.SQLiteConstraintException;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class RightsDao {
	
	public DrmAgent drmAgent;
	public final String tableName = "Rights";
	
	/**
	 * The composite primary key allows one row per domain and asset id, so inserting the same pair
	 * twice fails.
	 */
	public final String createTableSql = "create table if not exists "+tableName+"(domain varchar(100) not null, "
			+ "assetId varchar(100) not null,"
			+ "rights varchar(255) not null,"
			+ "ds varchar(255) not null,"
			+ "ts varchar(255) not null,"
			+ "packageName varchar(100),"
			+ "updateTime varchar(255),"
			+ "primary key(domain,assetId));";
	
	public SQLiteDatabase database;
	
	/**
	 * Runs on every construction; the if-not-exists clause leaves an existing table and its rows
	 * untouched.
	 */
	public RightsDao() {
		
		database = DatabaseHelper.openDatabase();
		database.execSQL(createTableSql);
		
	}

	public void insertRight(RightObject oRight) throws Exception{
		// Stays -1 if insert throws, so an exception and a failed insert both reach the A013 check
		// below.
		long flag = -1;
		ContentValues val = new ContentValues();
		val.put("domain", oRight.getDomain());
		val.put("assetId", oRight.getAsset_id());
		val.put("rights", oRight.getData());
		val.put("ds", oRight.getDs());
		val.put("ts", oRight.getTs());
		
		// package name and update time are stored encrypted together with the domain (and asset id)
		if(oRight.getPackageName()!=null&&oRight.getPackageName().trim().length()>0){
			StringBuffer buffer = new StringBuffer(oRight.getDomain()).append(",")
					.append(oRight.getPackageName());
			val.put("packageName", new String(StringCodec.encode(drmAgent.encryptString(buffer.toString()))));
		}
		if(oRight.getUpdateTime()!=null&&oRight.getUpdateTime().trim().length()>0){
			StringBuffer buffer = new StringBuffer(oRight.getDomain()).append(",")
					.append(oRight.getAsset_id()).append(",")
					.append(oRight.getUpdateTime());
			val.put("updateTime", new String(StringCodec.encode(drmAgent.encryptString(buffer.toString()))));
		}
		
		try {
			flag = database.insert(tableName, null, val);
		} catch (Exception e) {
			e.getMessage();
		}finally {
			SQLiteDatabase.releaseMemory();
		}
		// Android's insert returns -1 on failure, such as a duplicate key, and the new row id
		// otherwise.
		if (flag < 0) {
			throw new Exception("A013");
		}
		
	}
	
	public void updateRight(RightObject oRight) throws Exception{
		int flag = -1;
		ContentValues val = new ContentValues();
		val.put("domain", oRight.getDomain());
		val.put("assetId", oRight.getAsset_id());
		val.put("rights", oRight.getData());
		val.put("ds", oRight.getDs());
		val.put("ts", oRight.getTs());
		
		if(oRight.getPackageName()!=null&&oRight.getPackageName().trim().length()>0){
			StringBuffer buffer = new StringBuffer(oRight.getDomain()).append(",")
					.append(oRight.getPackageName());
			val.put("packageName", new String(StringCodec.encode(drmAgent.encryptString(buffer.toString()))));
		}
		if(oRight.getUpdateTime()!=null&&oRight.getUpdateTime().trim().length()>0){
			StringBuffer buffer = new StringBuffer(oRight.getDomain()).append(",")
					.append(oRight.getAsset_id()).append(",")
					.append(oRight.getUpdateTime());
			val.put("updateTime", new String(StringCodec.encode(drmAgent.encryptString(buffer.toString()))));
		}
		try {
			// Update never inserts; it changes only the row whose key matches, or none.
			flag = database.update(tableName, val, "domain=? and assetId=?", new String[]{oRight.getDomain(), oRight.getAsset_id()});
		} catch (Exception e) {
			if(!(e instanceof SQLiteConstraintException)){
				e.toString();
			}
		}finally {
			SQLiteDatabase.releaseMemory();
		}
		val.clear();
		// Zero rows changed means no stored right has this key, so updating a missing right throws
		// A012.
		if (flag <= 0) {
			throw new Exception("A012");
		}
		
	}
	
	/**
	 * Returns {ds, ts} from the matched row, or null when nothing matches or the query throws.
	 */
	public String[] loadTimeRange(String domain, String packageName){
		String[] oneRight = null;
		Cursor cur = null;
		try {
			cur = database.query(tableName, null, "domain=? and rights=?", new String[]{domain,packageName}, null, null, null);
			
			if (cur.moveToFirst()){
				for (int i = 0; i < cur.getCount(); i++) {
					oneRight = new String[]{cur.getString(cur.getColumnIndex("ds")),cur.getString(cur.getColumnIndex("ts"))};
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}finally {
			if(cur!=null){
				cur.close();
			}
			SQLiteDatabase.releaseMemory();
		}
		return oneRight;
	}
	
	public String findAssetId(String domain, String packageName){
		String assetId = null;
		Cursor cur = null;
		try {
			// the stored package name is the encrypted "domain,packageName" pair
			if(packageName!=null&&packageName.trim().length()>0){
				StringBuffer storeBuffer = new StringBuffer(domain).append(",")
						.append(packageName);
				// The argument is replaced with the same encoded "domain,packageName" value that
				// insertRight stores; a blank argument is queried unchanged.
				packageName = new String(StringCodec.encode(drmAgent.encryptString(storeBuffer.toString())));
			}
			cur = database.query(tableName, null, "domain=? and packageName=?", new String[]{domain,packageName}, null, null, null);
			
			if (cur.moveToFirst()){
				for (int i = 0; i < cur.getCount(); i++) {
					assetId = cur.getString(cur.getColumnIndex("assetId"));
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}finally {
			if(cur!=null){
				cur.close();
			}
			SQLiteDatabase.releaseMemory();
		}
		return assetId;
	}
	
	/**
	 * With no matching row this returns null without throwing; with a row whose rights or time
	 * check fails it throws A011.
	 */
	public RightObject loadRight(String domain, String assetId) throws Exception{
		RightObject oneRight = null;
		Cursor cur = null;
		String checkTime = "";
		try {
			cur = database.query(tableName, null, "domain=? and assetId=?", new String[]{domain,assetId}, null, null, null);
			
			if (cur.moveToFirst()){
				// stays null unless a valid, past update time is found for a stored right
				checkTime = null;
				for (int i = 0; i < cur.getCount(); i++) {
					String sRight = cur.getString(cur.getColumnIndex("rights"));
					byte[] bRight = sRight.getBytes();
					ObjectMapper mapper = new ObjectMapper();
					
					mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					RightObject oTempRight = mapper.readValue(bRight, RightObject.class);
					
					// The asset id inside the JSON must equal the requested one; if it differs,
					// checkTime stays null and A011 follows.
					if(oTempRight.getAsset_id().equals(assetId)){
						oTempRight.setDomain(cur.getString(cur.getColumnIndex("domain")));
						oTempRight.setAsset_id(cur.getString(cur.getColumnIndex("assetId")));
						oTempRight.setTs(cur.getString(cur.getColumnIndex("ts")));
						oTempRight.setDs(cur.getString(cur.getColumnIndex("ds")));
						// data keeps the raw JSON text as read from the column.
						oTempRight.setData(new String(bRight));
						
						// updateTime holds the encrypted "domain,assetId,time" triple
						String checkDomain[] = drmAgent.convertString(StringCodec.decode(cur.getString(cur.getColumnIndex("updateTime")))).split(",");
						// Exactly three parts come back only when the domain, the asset id and the
						// time contain no commas.
						if(checkDomain!=null&&checkDomain.length==3){
							if(domain.equals(checkDomain[0])&&assetId.equals(checkDomain[1])){
								// A non-numeric time throws NumberFormatException, which is caught
								// and ends in A011.
								Long recordTime = Long.valueOf(checkDomain[2]);
								Long sysTime = new Date().getTime();
								// Times are milliseconds since the epoch: stored 1000 with clock
								// 2000 passes, but with clock 900 it fails, as does an equal
								// value.
								if(recordTime<sysTime){
									checkTime = checkDomain[2];
									oTempRight.setUpdateTime(checkTime);
								}
							}
						}
						
						oneRight = oTempRight;
					}
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}finally {
			if(cur!=null){
				cur.close();
			}
			SQLiteDatabase.releaseMemory();
		}
		if(checkTime==null){
			DebugLog.appendLog("DRM service find time illegal exception !!! \n");
			throw new Exception("A011");
		}else{
			if(oneRight!=null){
				// Stamping the current time means the next load needs the clock to be later than
				// this read; updateRight can still throw A012.
				oneRight.setUpdateTime(String.valueOf(new Date().getTime()));
				this.updateRight(oneRight);
			}
		}
		return oneRight;
	}
	
	public int deleteRight(String domain, String assetId){
		// Returns the number of rows removed, 0 when the key is absent, without going through
		// drmAgent.
		return database.delete(tableName, "domain=? and assetId=?", new String[]{domain, assetId});
	}

	/**
	 * Must be called before any insert, update, find or load, since those use drmAgent to encode
	 * or decode.
	 */
	public void setDrmAgent(DrmAgent drmAgent) {
		this.drmAgent = drmAgent;
	}
	
}
