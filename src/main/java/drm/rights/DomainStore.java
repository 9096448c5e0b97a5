package drm.rights;

import android.content.ContentValues;
import android.database.Cursor;

import com.jaltetix.drm.agent.DrmAgent;

import app.io.StringCodec;

import database.DatabaseHelper;

import java.util.Date;

import org.sqlite.database.sqlite.SQLiteDatabase;

import records.DomainRecord;

/**
 * The domains and sub-domains this device joined, in the same database as RightsDao's Rights.
 * Each row is keyed by (domain, parentDomain), "" for a top domain; the join time is stored
 * encrypted by the agent together with the domain, as RightsDao stores updateTime, so drmAgent
 * must be set first. A row whose time does not decrypt to its own domain counts as missing.
 */
public class DomainStore {

	public DrmAgent drmAgent;
	public final String tableName = "Domains";

	public final String createTableSql = "create table if not exists "+tableName+"(domain varchar(100) not null, "
			+ "parentDomain varchar(100) not null,"
			+ "joinedAt varchar(255) not null,"
			+ "primary key(domain,parentDomain));";

	public SQLiteDatabase database;

	public DomainStore() {
		database = DatabaseHelper.openDatabase();
		database.execSQL(createTableSql);
	}

	public DomainRecord findDomain(String domain) {
		return find(domain, null);
	}

	public DomainRecord findSubDomain(String domain, String subDomain) {
		return find(subDomain, domain);
	}

	public void saveDomainRecord(String domain, String parentDomain, Date joinedAt) {
		ContentValues val = new ContentValues();
		val.put("domain", domain);
		val.put("parentDomain", parentDomain == null ? "" : parentDomain);
		val.put("joinedAt", encodeTime(domain, joinedAt));
		try {
			// A row that no longer decrypts is replaced.
			database.delete(tableName, "domain=? and parentDomain=?", new String[]{domain, parentDomain == null ? "" : parentDomain});
			database.insert(tableName, null, val);
		} finally {
			SQLiteDatabase.releaseMemory();
		}
	}

	public void updateDomainRecord(DomainRecord record) {
		ContentValues val = new ContentValues();
		val.put("joinedAt", encodeTime(record.getDomain(), record.getJoinedAt()));
		String parentDomain = record.getParentDomain() == null ? "" : record.getParentDomain();
		try {
			database.update(tableName, val, "domain=? and parentDomain=?", new String[]{record.getDomain(), parentDomain});
		} finally {
			SQLiteDatabase.releaseMemory();
		}
	}

	public int removeDomain(String domain) {
		try {
			return database.delete(tableName, "domain=? and parentDomain=?", new String[]{domain, ""});
		} finally {
			SQLiteDatabase.releaseMemory();
		}
	}

	private DomainRecord find(String domain, String parentDomain) {
		DomainRecord record = null;
		Cursor cur = null;
		try {
			cur = database.query(tableName, null, "domain=? and parentDomain=?", new String[]{domain, parentDomain == null ? "" : parentDomain}, null, null, null);
			if (cur.moveToFirst()) {
				String[] stored = drmAgent.convertString(StringCodec.decode(cur.getString(cur.getColumnIndex("joinedAt")))).split(",");
				if (stored.length == 2 && domain.equals(stored[0])) {
					record = new DomainRecord(domain, parentDomain, new Date(Long.parseLong(stored[1])));
				}
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			if (cur != null) {
				cur.close();
			}
			SQLiteDatabase.releaseMemory();
		}
		return record;
	}

	private String encodeTime(String domain, Date joinedAt) {
		StringBuffer buffer = new StringBuffer(domain).append(",").append(joinedAt.getTime());
		return new String(StringCodec.encode(drmAgent.encryptString(buffer.toString())));
	}
}
