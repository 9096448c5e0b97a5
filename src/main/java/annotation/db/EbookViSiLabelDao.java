/*
 * Keeps sentence-level labels for books in one SQLite table, keyed by book, item index and an
 * integer sentence number, with the sync columns and soft deletion also used by EbookLabelDao.
 * Deleting flags rows DELETED and bumps syncUpdateTime, so readers filtered on 'active' skip them
 * while getViSiLabelsUpdatedSince still picks them up. Writes build their values with
 * toContentValues, and reads map rows through cursorToViSiLabel or inline partial mappings. Each
 * query method opens and closes its own cursor, and the constructor creates the table, so an
 * instance must exist before any call.
 */
package annotation.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import model.SentenceBookmark;
import app.asset.store.DatabaseHolder;
import sync.SyncStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EbookViSiLabelDao {
	public final String tableName = "EbookViSiLabelDAO";
	/**
	 * One label per (bookSerialId, itemIndex, sentence): inserting the same triple twice fails,
	 * and updatePreview cannot move a label onto a sentence already taken. syncStatus defaults to
	 * ACTIVE.
	 */
	public final String createTableSql = "create table if not exists " + tableName + "("
			+ "bookSerialId Integer not null, " + "itemIndex int default 0,"
			+ "sentence int default 0," + "labelName varchar(100),"
			+ "previewText text," + "mediaType varchar(50),"
			+ "userId varchar(200)," + "syncObjectId varchar(200),"
			+ "syncCreateTime long default 0,"
			+ "syncUpdateTime long default 0," + "syncTime long default 0,"
			+ "syncStatus varchar(100) default '"
			+ SyncStatus.ACTIVE.getValue() + "',"
			+ "primary key(bookSerialId, itemIndex, sentence));";

	public SQLiteDatabase database;

	public EbookViSiLabelDao() {
		database = DatabaseHolder.getDatabase();
		// The statement has no effect when the table exists, so several instances can share the
		// database.
		database.execSQL(createTableSql);
	}

	public void deleteByBookSerialId(String bookSerialId) {
		// Flags every row of the book at once. A failing update is caught and ignored, and the
		// method just returns.
		try {
			Date now = new Date();
			ContentValues contentValues = new ContentValues();
			contentValues.put("syncStatus", SyncStatus.DELETED.getValue());
			// Seconds since the epoch, e.g. 7,999 ms becomes 7; once this value is not below
			// syncTime, the rows come back from getViSiLabelsUpdatedSince.
			contentValues.put("syncUpdateTime", now.getTime() / 1000);
			database.update(tableName, contentValues, "bookSerialId=?",
					new String[] { bookSerialId });
		} catch (Exception ex) {
			ex.toString();
		}
	}

	public void markDeleted(SentenceBookmark label) {
		try {
			Date now = new Date();
			ContentValues contentValues = new ContentValues();
			contentValues.put("syncStatus", SyncStatus.DELETED.getValue());
			contentValues.put("syncUpdateTime", now.getTime() / 1000);
			// The sentence number is bound as text, e.g. 12 becomes "12", together with the book
			// and item, to pick one row by its full key.
			database.update(tableName, contentValues, "bookSerialId=? and itemIndex=? and sentence=?",
					new String[] { label.getBookSerialId(), label.getItemIndex(), String.valueOf(label.getSentence()) });
		} catch (Exception ex) {
			ex.toString();
		}
	}

	public List<SentenceBookmark> getActiveViSiLabels(String bookSerialId) {
		List<SentenceBookmark> labels = new ArrayList<SentenceBookmark>();
		Cursor cursor = null;
		try {
			cursor = database.query(tableName, null, "bookSerialId=? and syncStatus='active'", new String[] { bookSerialId }, null, null, null);
			// An empty result leaves the list empty. Otherwise rows are read until the last one:
			// with 2 rows, position 1 gives 1 + 1 == 2 and the loop stops.
			if (cursor.moveToFirst()) {
				while (cursor.getCount() > 0) {					
					SentenceBookmark label = new SentenceBookmark();
					// Only the key, name and preview text are filled. bookSerialId is copied from
					// the argument, and mediaType, userId and the sync fields keep
					// SentenceBookmark's defaults.
					label.bookSerialId = bookSerialId;
					label.itemIndex = cursor.getString(cursor.getColumnIndex("itemIndex"));
					label.sentence = cursor.getInt(cursor.getColumnIndex("sentence"));					
					label.labelName = cursor.getString(cursor.getColumnIndex("labelName"));
					label.previewText = cursor.getString(cursor.getColumnIndex("previewText"));
					cursor.getString(cursor.getColumnIndex("itemIndex"));
					labels.add(label);

					if (cursor.getCount() == cursor.getPosition() + 1) {
						break;
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception ex) {
			// Any exception stops the read and returns the labels already added.
			ex.toString();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			SQLiteDatabase.releaseMemory();
		}

		return labels;
	}

	public List<SentenceBookmark> getViSiLabelsUpdatedSince(String bookSerialId, String userId) {
		List<SentenceBookmark> labels = new ArrayList<SentenceBookmark>();
		Cursor cursor = null;
		try {
			// Returns rows of the user whose syncUpdateTime is not below syncTime, across all
			// books and statuses, so deleted labels are included. New rows with both times at 0
			// qualify, since 0 >= 0.
			cursor = database.query(tableName, null, "userId=? and syncUpdateTime >= syncTime",
					new String[] { userId }, null, null, null);
			if (cursor.moveToFirst()) {
				while (cursor.getCount() > 0) {
					SentenceBookmark label = cursorToViSiLabel(cursor);
					labels.add(label);
					if (cursor.getCount() == cursor.getPosition() + 1) {
						break;
					}
					cursor.moveToNext();
				}
			}
		} finally {
			// No catch here, so a query failure reaches the caller after the cursor is closed.
			if (cursor != null) {
				cursor.close();
			}
			// releases memory of the bundled SQLite library, not the platform one
			org.sqlite.database.sqlite.SQLiteDatabase.releaseMemory();
		}
		return labels;
	}

	public SentenceBookmark findBySyncObjectId(String bookSerialId, String syncObjectId) {
		Cursor cursor = null;
		SentenceBookmark label = null;
		try {
			cursor = database
					.query(tableName, null,
							"bookSerialId=? and syncObjectId=?", new String[] {
									bookSerialId, syncObjectId }, null, null,
							null);
			// Maps only the first matching row; null comes back when no row of the book has that
			// syncObjectId or the query fails.
			if (cursor.moveToFirst()) {
				cursor.getCount();
				while (cursor.getCount() > 0) {
					label = cursorToViSiLabel(cursor);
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

    public List<SentenceBookmark> getActiveViSiLabelsByItem(String bookSerialId, String itemIndex) {
        List<SentenceBookmark> labels = new ArrayList<SentenceBookmark>();
        Cursor cursor = null;
        try {
            // Narrows getActiveViSiLabels to one itemIndex. It fills the same partial fields and
            // returns an empty list on no match or on an exception.
            cursor = database.query(tableName, null, "bookSerialId=? and itemIndex=? and syncStatus='active'",
                    new String[] { bookSerialId, itemIndex }, null, null, null);
            if (cursor.moveToFirst()) {
                while (cursor.getCount() > 0) {
                    SentenceBookmark label = new SentenceBookmark();
                    label.bookSerialId = bookSerialId;
                    label.itemIndex = cursor.getString(cursor.getColumnIndex("itemIndex"));
                    label.sentence = cursor.getInt(cursor.getColumnIndex("sentence"));
                    label.labelName = cursor.getString(cursor.getColumnIndex("labelName"));
                    label.previewText = cursor.getString(cursor.getColumnIndex("previewText"));
                    labels.add(label);

                    if (cursor.getCount() == cursor.getPosition() + 1) {
                        break;
                    }
                    cursor.moveToNext();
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

        return labels;
    }

	/**
	 * syncObjectId is not included; inserts and updates add it only when non-empty. getSyncStatus() must not
	 * be null.
	 */
	public final ContentValues toContentValues(SentenceBookmark label) {
		ContentValues values = new ContentValues();
		values.put("bookSerialId", label.getBookSerialId());
		values.put("itemIndex", label.getItemIndex());
		values.put("sentence", label.getSentence());
		values.put("labelName", label.getLabelName());
		values.put("previewText", label.getPreviewText());
		values.put("mediaType", label.getMediaType());
		values.put("userId", label.getUserId());
		values.put("syncCreateTime", label.getSyncCreateTime());
		values.put("syncUpdateTime", label.getSyncUpdateTime());
		values.put("syncTime", label.getSyncTime());
		values.put("syncStatus", label.getSyncStatus().getValue());

		return values;
	}

	public boolean insertViSiLabel(SentenceBookmark label) {
		boolean result = false;
		try {
			ContentValues values = toContentValues(label);
			if (!TextUtils.isEmpty(label.getSyncObjectId())) {
				values.put("syncObjectId", label.getSyncObjectId());
			}
			// insertOrThrow throws when the key triple already exists or another constraint fails,
			// and the catch turns that into false, so a false return can mean a duplicate.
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

	public boolean hasActiveSentence(String bookSerialId, String itemIndex, String sentence) {
		Cursor cursor = null;
		boolean active = false;
		try {
			cursor = database.query(tableName, null,
					"bookSerialId=? and itemIndex=? and sentence=? and syncStatus='active'",
					new String[] { bookSerialId, itemIndex, sentence }, null, null, null);
			// active becomes true on the first row and stays so while the loop walks to the end.
			// Any match gives true, and an empty result or an exception gives false.
			if (cursor.moveToFirst()) {
				while (cursor.getCount() > 0) {
					active = true;
					if (cursor.getCount() == cursor.getPosition() + 1) {
						break;
					}
					cursor.moveToNext();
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
		return active;
	}

	public boolean updateSyncFields(SentenceBookmark label) {
		boolean result = false;
		try {
			ContentValues values = new ContentValues();
			// Only the name and sync columns change, so sentence, previewText, mediaType, userId
			// and syncCreateTime keep their stored values.
			values.put("labelName", label.getLabelName());
			values.put("syncUpdateTime", label.getSyncUpdateTime());
			values.put("syncTime", label.getSyncTime());
			values.put("syncStatus", label.getSyncStatus().getValue());
			if (!TextUtils.isEmpty(label.getSyncObjectId())) {
				values.put("syncObjectId", label.getSyncObjectId());
			}

			long count = database.update(tableName, values, "bookSerialId=? and itemIndex=? and sentence=?",
					new String[] { label.getBookSerialId(), label.getItemIndex(), String.valueOf(label.getSentence()) });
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

    // Update the sentence index and preview text for a label
    public boolean updatePreview(SentenceBookmark label, String newSentence, String newPreviewText) {
        // The row is found by the label's current sentence and then given newSentence, so the key
        // itself changes. The label object is not modified and keeps the old sentence. If
        // newSentence already belongs to another label of the same item, the key conflict makes
        // the update throw and the method returns false.
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("sentence", newSentence);
            values.put("previewText", newPreviewText);
            long count = database.update(tableName, values, "bookSerialId=? and itemIndex=? and sentence=?",
                    new String[] { label.getBookSerialId(), label.getItemIndex(), String.valueOf(label.getSentence()) });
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
	public boolean updateViSiLabel(SentenceBookmark label) {
		boolean result = false;
		try {
			ContentValues values = toContentValues(label);
			// bookSerialId is removed. itemIndex and sentence are rewritten with the values the
			// where clause matches on, so the key stays the same.
			values.remove("bookSerialId");
			if (!TextUtils.isEmpty(label.getSyncObjectId())) {
				values.put("syncObjectId", label.getSyncObjectId());
			}

			long count = database.update(tableName, values,
					"bookSerialId=? and itemIndex=? and sentence=?",
					new String[] { label.getBookSerialId(), label.getItemIndex(),
							String.valueOf(label.getSentence()) });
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

	public final SentenceBookmark cursorToViSiLabel(Cursor cursor) {
		SentenceBookmark label = new SentenceBookmark();
		// Every column is read, including the sync fields, so the cursor must select all columns,
		// as the null projections in this class do.
		label.bookSerialId = cursor.getString(cursor.getColumnIndex("bookSerialId"));
		label.itemIndex = cursor.getString(cursor.getColumnIndex("itemIndex"));
		label.sentence = cursor.getInt(cursor.getColumnIndex("sentence"));
		label.labelName = cursor.getString(cursor.getColumnIndex("labelName"));
		label.previewText = cursor.getString(cursor.getColumnIndex("previewText"));		
		label.userId = cursor.getString(cursor.getColumnIndex("userId"));
		label.mediaType = cursor.getString(cursor.getColumnIndex("mediaType"));
		// sync fields
		label.syncObjectId = cursor.getString(cursor.getColumnIndex("syncObjectId"));
		label.syncCreateTime = cursor.getLong(cursor.getColumnIndex("syncCreateTime"));
		label.syncUpdateTime = cursor.getLong(cursor.getColumnIndex("syncUpdateTime"));
		label.syncTime = cursor.getLong(cursor.getColumnIndex("syncTime"));
		SyncStatus status = SyncStatus.getStatus(cursor.getString(cursor.getColumnIndex("syncStatus")));
		label.syncStatus = status;

		return label;
	}
}
