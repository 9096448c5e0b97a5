/*
 * Stores reading-position labels for books in one SQLite table, keyed by book, item index and a
 * fractional position within the node, alongside sync bookkeeping columns. Removal is soft: rows
 * are flagged DELETED with a fresh syncUpdateTime, so readers filtered on 'active' skip them while
 * getLabelsUpdatedSince still returns them. Writes build values with toContentValues, and reads
 * map rows through cursorToLabel or an inline partial mapping. Each query method opens and closes
 * its own cursor, and the constructor creates the table, so an instance must exist before any
 * call.
 */
package annotation.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import model.Bookmark;
import app.asset.store.DatabaseHolder;
import sync.SyncStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EbookLabelDao {
	public final String tableName = "EbookLabelDAO";
	/**
	 * The composite primary key allows one label per (bookSerialId, itemIndex, rationOfNode), so a
	 * second insert at the same position fails; syncStatus defaults to ACTIVE.
	 */
	public final String createTableSql = "create table if not exists " + tableName + "("
			+ "bookSerialId Integer not null, " + "itemIndex int default 0,"
			+ "rationOfNode double default 0," + "labelName varchar(100),"
			+ "cfi text," + "mediaType varchar(50)," + "userId varchar(200),"
			+ "syncObjectId varchar(200)," + "syncCreateTime long default 0,"
			+ "syncUpdateTime long default 0," + "syncTime long default 0,"
			+ "syncStatus varchar(100) default '"
			+ SyncStatus.ACTIVE.getValue() + "',"
			+ "primary key(bookSerialId, itemIndex, rationOfNode));";

	public SQLiteDatabase database;

	public EbookLabelDao() {
		database = DatabaseHolder.getDatabase();
		// The statement has no effect when the table already exists, so several instances can
		// share the database.
		database.execSQL(createTableSql);
	}

	public void deleteByBookSerialId(String bookSerialId) {
		Date now = new Date();
		ContentValues contentValues = new ContentValues();
		contentValues.put("syncStatus", SyncStatus.DELETED.getValue());
		// Whole seconds since the epoch, e.g. 5,250 ms becomes 5; refreshing syncUpdateTime is
		// what lets the flagged rows match the updated-since query.
		contentValues.put("syncUpdateTime", now.getTime() / 1000);
		database.update(tableName, contentValues, "bookSerialId=?",
				new String[] { bookSerialId });
	}

	public void markDeleted(Bookmark label) {
		Date now = new Date();
		ContentValues contentValues = new ContentValues();
		contentValues.put("syncStatus", SyncStatus.DELETED.getValue());
		contentValues.put("syncUpdateTime", now.getTime() / 1000);
		// One row is matched by its full key; rationOfNode is bound as its String.valueOf text,
		// e.g. 0.25 becomes "0.25".
		database.update(tableName, contentValues,
				"bookSerialId=? and itemIndex=? and rationOfNode=?",
				new String[] { label.getBookSerialId(), label.getItemIndex(),
						String.valueOf(label.getRationOfNode()) });
	}

	public List<Bookmark> getActiveLabels(String bookSerialId) {
		List<Bookmark> labels = new ArrayList<Bookmark>();
		Cursor cursor = null;
		try {
			cursor = database.query(tableName, null,
					"bookSerialId=? and syncStatus='active'",
					new String[] { bookSerialId }, null, null, null);
			// An empty result makes moveToFirst false and leaves the list empty. Otherwise the
			// loop stops after the last row: with 3 rows, positions 0, 1 and 2 are read, and at
			// position 2 the check 2 + 1 == 3 breaks.
			if (cursor.moveToFirst()) {
				while (cursor.getCount() > 0) {
					Bookmark label = new Bookmark();
					// Only the key, name and cfi are filled. bookSerialId comes from the argument,
					// and mediaType, userId and the sync fields keep Bookmark's defaults.
					label.bookSerialId = bookSerialId;
					label.itemIndex = cursor.getString(cursor
							.getColumnIndex("itemIndex"));
					label.rationOfNode = cursor.getDouble(cursor
							.getColumnIndex("rationOfNode"));
					label.labelName = cursor.getString(cursor
							.getColumnIndex("labelName"));
					label.cfi = cursor.getString(cursor
							.getColumnIndex("cfi"));
					labels.add(label);

					if (cursor.getCount() == cursor.getPosition() + 1) {
						break;
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception ex) {
			// An exception ends the read, and the labels gathered before it are still returned.
			ex.toString();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			SQLiteDatabase.releaseMemory();
		}

		return labels;
	}

	public List<Bookmark> getLabelsUpdatedSince(String bookSerialId,
			String userId) {
		List<Bookmark> labels = new ArrayList<Bookmark>();
		Cursor cursor = null;
		try {
			// Selects every row of the user changed at or after its last sync, across books and
			// statuses, so deleted labels are included. Fresh rows with both times at 0 qualify,
			// since 0 >= 0.
			cursor = database.query(tableName, null,
					"userId=? and syncUpdateTime >= syncTime",
					new String[] { userId }, null, null, null);
			if (cursor.moveToFirst()) {
				while (cursor.getCount() > 0) {
					Bookmark label = cursorToLabel(cursor);

					labels.add(label);

					if (cursor.getCount() == cursor.getPosition() + 1) {
						break;
					}

					cursor.moveToNext();
				}
			}
		} finally {
			// With no catch block, a query failure reaches the caller, but the cursor is closed
			// first.
			if (cursor != null) {
				cursor.close();
			}
			// releases memory of the bundled SQLite library, not the platform one
			org.sqlite.database.sqlite.SQLiteDatabase.releaseMemory();
		}

		return labels;
	}

	public Bookmark findBySyncObjectId(String bookSerialId, String syncObjectId) {
		Cursor cursor = null;
		Bookmark label = null;
		try {
			cursor = database
					.query(tableName, null,
							"bookSerialId=? and syncObjectId=?", new String[] {
									bookSerialId, syncObjectId }, null, null,
							null);
			// Only the first matching row is mapped; null is returned when nothing matches or the
			// query throws.
			if (cursor.moveToFirst()) {
				cursor.getCount();
				while (cursor.getCount() > 0) {
					label = cursorToLabel(cursor);
					break;
				}
			}
		} catch (Exception ex) {
			ex.toString();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			SQLiteDatabase.releaseMemory();
		}

		return label;
	}

	/**
	 * syncObjectId is left out so callers add it only when it is non-empty; a null getSyncStatus()
	 * would throw on getValue.
	 */
	public final ContentValues toContentValues(Bookmark label) {
		ContentValues values = new ContentValues();
		values.put("bookSerialId", label.getBookSerialId());
		values.put("itemIndex", label.getItemIndex());
		values.put("rationOfNode", label.getRationOfNode());
		values.put("labelName", label.getLabelName());
		values.put("cfi", label.getCfi());
		values.put("mediaType", label.getMediaType());
		values.put("userId", label.getUserId());
		values.put("syncCreateTime", label.getSyncCreateTime());
		values.put("syncUpdateTime", label.getSyncUpdateTime());
		values.put("syncTime", label.getSyncTime());
		values.put("syncStatus", label.getSyncStatus().getValue());

		return values;
	}

	public boolean insertLabel(Bookmark label) {
		boolean result = false;
		try {
			ContentValues values = toContentValues(label);
			if (!TextUtils.isEmpty(label.getSyncObjectId())) {
				values.put("syncObjectId", label.getSyncObjectId());
			}
			// insertOrThrow raises on a constraint failure such as a duplicate key, which the
			// catch turns into false.
			long id = database.insertOrThrow(tableName, null, values);
			if (id != -1) {
				result = true;
			}

		} catch (Exception ex) {
			ex.toString();
		} finally {
			SQLiteDatabase.releaseMemory();
		}

		return result;
	}

	public boolean updateSyncFields(Bookmark label) {
		boolean result = false;
		try {
			ContentValues values = new ContentValues();
			// Only the name and sync columns change, so cfi, mediaType, userId and syncCreateTime
			// keep their stored values.
			values.put("labelName", label.getLabelName());
			values.put("syncUpdateTime", label.getSyncUpdateTime());
			values.put("syncTime", label.getSyncTime());
			values.put("syncStatus", label.getSyncStatus().getValue());
			if (!TextUtils.isEmpty(label.getSyncObjectId())) {
				values.put("syncObjectId", label.getSyncObjectId());
			}

			long count = database.update(tableName, values,
					"bookSerialId=? and itemIndex=? and rationOfNode=?",
					new String[] { label.getBookSerialId(), label.getItemIndex(),
							String.valueOf(label.getRationOfNode()) });
			// Returns true when the key matched a row, and false when none matched or the update
			// threw.
			if (count > 0) {
				result = true;
			}

		} catch (Exception ex) {
			ex.toString();
		} finally {
			SQLiteDatabase.releaseMemory();
		}

		return result;
	}

	// Always uses composite key lookup
	public boolean updateLabel(Bookmark label) {
		boolean result = false;
		try {
			ContentValues values = toContentValues(label);
			// bookSerialId is dropped. itemIndex and rationOfNode are still written, but with the
			// values the where clause matches, so the key stays the same.
			values.remove("bookSerialId");
			if (!TextUtils.isEmpty(label.getSyncObjectId())) {
				values.put("syncObjectId", label.getSyncObjectId());
			}

			long count = database.update(tableName, values,
					"bookSerialId=? and itemIndex=? and rationOfNode=?",
					new String[] { label.getBookSerialId(), label.getItemIndex(),
							String.valueOf(label.getRationOfNode()) });
			if (count > 0) {
				result = true;
			}

		} catch (Exception ex) {
			ex.toString();
		} finally {
			SQLiteDatabase.releaseMemory();
		}

		return result;
	}

	public final Bookmark cursorToLabel(Cursor cursor) {
		Bookmark label = new Bookmark();
		// Every column is read, so the cursor must select all columns, as the null projections in
		// this class do.
		label.bookSerialId = cursor.getString(cursor.getColumnIndex("bookSerialId"));
		label.itemIndex = cursor.getString(cursor.getColumnIndex("itemIndex"));
		label.labelName = cursor.getString(cursor.getColumnIndex("labelName"));
		label.rationOfNode = cursor.getDouble(cursor.getColumnIndex("rationOfNode"));
		label.userId = cursor.getString(cursor.getColumnIndex("userId"));
		label.mediaType = cursor.getString(cursor.getColumnIndex("mediaType"));
		label.cfi = cursor.getString(cursor.getColumnIndex("cfi"));

		// sync fields
		label.syncObjectId = cursor.getString(cursor.getColumnIndex("syncObjectId"));
		label.syncCreateTime = cursor.getLong(cursor.getColumnIndex("syncCreateTime"));
		label.syncUpdateTime = cursor.getLong(cursor.getColumnIndex("syncUpdateTime"));
		label.syncTime = cursor.getLong(cursor.getColumnIndex("syncTime"));
		SyncStatus status = SyncStatus.getStatus(cursor.getString(cursor
				.getColumnIndex("syncStatus")));
		label.syncStatus = status;

		return label;
	}
}
