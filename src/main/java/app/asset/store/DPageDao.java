/*
 * Keeps a queue of page rows in the DPage table, each tied to an Asset row through assetSerialId,
 * and hands out the next page to fetch. saveAll appends a batch after all stored assets, while
 * updateAll and updateFields move an asset to the front by shifting every assetSeq up by one. The
 * lookups join DPage with Asset and order by assetSeq then pageSeq, so the first row is the
 * earliest page of the front asset. AssetFile maps onto columns as name to userId, url to
 * entranceId, path to assetId, checksum to pageId, key to mediaType, mimeType to assetSerialId,
 * isRequired to isEpub and segmentCount to requestCount.
 */
package app.asset.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ralrelix.domain.Asset;
import com.ralrelix.domain.AssetFile;
import com.ralrelix.domain.LibrarySession;
import com.ralrelix.domain.SessionManager;
import com.ralrelix.domain.UserAccount;

import java.util.ArrayList;
import java.util.List;

public class DPageDao implements LibraryStore {
  public final String version = "3";
  public SQLiteDatabase db;

  /**
   * The table has no primary key or unique constraint, so inserting the same page twice stores two
   * rows, and each key-based update or delete then hits both. Because of "if not exists", a later
   * change to these columns is not applied to a database that already holds the table.
   */
  public String createSql = "create table if not exists DPage(" +
    "userId varchar(200)," +
    "entranceId varchar(200)," +
    "assetId varchar(100), " +
    "assetSeq int(100), " +
    "pageId varchar(100), " +
    "pageSeq int(100)," +
    "dPageType varchar(200)," +
    "mediaType varchar(200)," +
    "assetSerialId varchar(200), " +
    "isEpub int(100) default 0, " +
    "requestCount int(100) default 0, " +
    "FOREIGN KEY(assetSerialId) REFERENCES Asset(serialId) ON DELETE CASCADE" +
    ");";

  public DPageDao() {
    // The shared database must be open before the table is created; building another DPageDao
    // reruns the create statement, which leaves an existing table and its rows as they are.
    db = DatabaseHolder.getDatabase();
    db.execSQL(createSql);
  }

  /**
   * If delete throws, endTransaction runs without setTransactionSuccessful, so the deletion is
   * rolled back.
   */
  @Override public void clearByPair(String userId, String entranceId) {
    db.beginTransaction();
    try {
      String table = "DPage";
      db.delete(table, "userId=? and entranceId=?",
        new String[] { userId, entranceId });
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      db.releaseMemory();
    }
  }

  /**
   * A null id is bound as NULL, and "assetSerialId=NULL" is never true in SQL, so a null argument
   * always yields false, even when rows with a null assetSerialId exist.
   */
  @Override public boolean hasPages(String assetSerialId) {
    StringBuilder query = new StringBuilder();
    query.append("select count(assetSerialId) from DPage where ");
    query.append("assetSerialId").append("=?");
    SQLiteStatement stmt = db.compileStatement(query.toString());
    if (assetSerialId == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, assetSerialId);
    }
    long count = stmt.simpleQueryForLong();
    stmt.close();
    return count != 0l;
  }

  /**
   * Gives the page the next sequence number in its asset: the query reads the highest pageSeq
   * among PAGE-type rows with the same userId, entranceId and assetId, so stored values 0, 1 and 2
   * give 3. With no such rows, f's own getPageCount is used. The value goes to the row matching
   * all six key columns of f; if none matches, nothing changes, and caught exceptions leave the
   * row unchanged too.
   */
  @Override public void save(AssetFile f) {
    try {
      String table = "DPage";
      String selection = "userId=? and entranceId=? and assetId=? and dPageType=?";
      String[] selectionArgs = new String[] {
        f.getName(), f.getUrl(), f.getPath(), AssetFile.FileType.PAGE.value
      };
      Cursor c = db.query(table, new String[] {
        "pageSeq"
      }, selection, selectionArgs, null, null, "pageSeq desc");

      int count = f.getPageCount();
      if (c.moveToFirst()) {
        count = c.getInt(0);
        count += 1;
      }
      c.close();
      ContentValues values = new ContentValues();
      values.put("pageSeq", String.valueOf(count));

      String whereClause = "userId=? and assetId=? and pageId=? and entranceId=? and mediaType=? and dPageType=?";
      String[] whereArgs = new String[] {
        f.getName(), f.getPath(), f.getChecksum(), f.getUrl(), f.getKey(),
        f.getType().value
      };
      db.update(table, values, whereClause, whereArgs);
    } catch (Exception e) {
      e.getMessage();
    } finally {
      db.releaseMemory();
    }
  }

  /**
   * It never inserts. It returns the first page of the given Asset serial id, in assetSeq then
   * pageSeq order, whose pageId is not in pages, or null when no row qualifies. Rows with
   * requestCount above 3 are left out, and with pageSeq given only rows at or after that sequence
   * count.
   */
  @Override
  public AssetFile findOrCreate(String serialId, String pageSeq, List<String> pages) {
    Cursor c;
    String[] columns = new String[] {
      "DPage.userId",
      "DPage.entranceId",
      "DPage.assetId",
      "DPage.pageId",
      "DPage.dPageType",
      "DPage.mediaType",
      "DPage.assetSerialId",
      "DPage.assetSeq",
      "DPage.isEpub",
      "DPage.requestCount"
    };
    String table = "DPage,Asset";
    String whereClause = "Asset.serialId=? and Asset.serialId = DPage.assetSerialId and requestCount <= 3";
    String[] whereArgs = new String[] { serialId };
    if (pageSeq == null) {
      c = db.query(table, columns, whereClause, whereArgs, null, null, "assetSeq asc,"
        + "pageSeq asc");
    } else {
      whereClause =
        "Asset.serialId=? and Asset.serialId = DPage.assetSerialId and DPage.pageSeq >= ? and requestCount <= 3";
      whereArgs = new String[] { serialId, pageSeq };
      c = db.query(table, columns, whereClause, whereArgs, null, null, "assetSeq asc,"
        + "pageSeq asc");
    }
    if (c.moveToFirst()) {
      AssetFile f = null;
      // readPage always builds an object, so the loop stops at the first page whose checksum is
      // not in pages, and f stays null if every row is listed.
      for (int i = 0; i < c.getCount(); i++) {
        // Index 4 is DPage.dPageType in the columns list above; readPage relies on this column
        // order.
        AssetFile page = readPage(c, findPageType(c.getString(4)));

        if (page == null || !pages.contains(page.getChecksum())) {
          f = page;
          break;
        }
        c.moveToNext();
      }
      c.close();
      return f;
    } else {
      Thread.currentThread().getName();
      c.close();
    }
    return null;
  }

  @Override public void deletePage(AssetFile f) {
    try {
      String table = "DPage";
      String whereClause = "userId=? and assetId=? and pageId=? and entranceId=? and mediaType=? and dPageType=?";
      String[] whereArgs = new String[] {
        f.getName(), f.getPath(), f.getChecksum(), f.getUrl(), f.getKey(),
        f.getType().value
      };
      db.delete(table, whereClause, whereArgs);
    } catch (Exception e) {
      e.getMessage();
    } finally {
      db.releaseMemory();
    }
  }

  @Override public void deleteNonEpubPages(Asset asset) {
    try {
      String table = "DPage";
      String whereClause = "userId=? and assetId=? and entranceId=? and isEpub=?";
      String[] whereArgs = new String[] {
        asset.getUserId(), asset.getId(), asset.getEntranceId(), "0"
      };
      // Removes only the asset's non-epub rows (isEpub 0). deleteEpubPages removes the epub rows.
      db.delete(table, whereClause, whereArgs);
    } finally {
      db.releaseMemory();
    }
  }

  @Override public void deleteEpubPages(Asset asset) {
    try {
      String table = "DPage";
      String whereClause = "userId=? and assetId=? and entranceId=? and isEpub=?";

      String[] whereArgs = new String[] {
        asset.getUserId(), asset.getId(), asset.getEntranceId(), "1"
      };
      db.delete(table, whereClause, whereArgs);
    } finally {
      db.releaseMemory();
    }
  }

  /**
   * coalesce turns the max over an empty table into 0, so the first batch ever stored gets
   * assetSeq 1.
   */
  @Override public void saveAll(List<AssetFile> files) {
    ContentValues values = new ContentValues();
    StringBuilder query = new StringBuilder();
    query.append("select coalesce(max(m), 0) from");
    query.append("(");
    query.append("select max(assetSeq) as m from DPage group by assetId");
    query.append(")");
    SQLiteStatement stmt = db.compileStatement(query.toString());
    // Takes the highest assetSeq already stored. For example, if assets A and B hold assetSeq 1
    // and 2, this batch is given assetSeq 3 and sorts after both.
    long assetSeq = stmt.simpleQueryForLong();
    stmt.close();
    // All inserts commit together; if an exception escapes the loop, none of them are kept.
    db.beginTransaction();
    try {
    // pageSeq is the list index, so pages are fetched in list order starting at 0, and every row
    // in the batch shares one assetSeq even when the files name different assets.
    for (int i = 0; i < files.size(); i++) {
      values.put("userId", files.get(i).getName());
      values.put("assetId", files.get(i).getPath());
      // all pages of the new asset are queued after the existing assets
      values.put("assetSeq", 1L + assetSeq);
      values.put("pageId", files.get(i).getChecksum());
      values.put("pageSeq", String.valueOf(i));
      values.put("entranceId", files.get(i).getUrl());
      values.put("dPageType", files.get(i).getType().value);
      values.put("mediaType", files.get(i).getKey());
      values.put("assetSerialId", files.get(i).getMimeType());
      // A Boolean is stored as 1 or 0, which readPage turns back into true only for the text "1".
      values.put("isEpub", files.get(i).isRequired());
      values.put("requestCount", String.valueOf(files.get(i).getSegmentCount()));
      db.insert("DPage", null, values);
      values.clear();
    }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      db.releaseMemory();
    }
  }

  /**
   * Returns the first page of any session known to SessionManager whose pageId is not in arrMd5.
   * Each row's isEpub picks which Asset status column must equal downloadStatus, and rows with
   * requestCount above 3 are left out; with pageSeq given, only rows at or after it whose pageId
   * has no '/' remain. The lock is this DAO instance, so it only serializes findMatching calls
   * against each other.
   */
  @Override
  public synchronized AssetFile findMatching(String downloadStatus, String pageSeq,
    List<String> arrMd5) {
    String table;
    String[] columns;
    String whereClause;
    Cursor c = null;
    ArrayList<String> args = new ArrayList<String>();
    String query = "";
    for (LibrarySession session : SessionManager.getInstance().getSessions()) {
      UserAccount user = session.getUser();
      // Each session adds one bracketed pair and two arguments, user id then client id, in the
      // order of its placeholders.
      query += "(DPage.userId=? and DPage.entranceId=?) or ";
      args.add(user.getUserId());
      args.add(session.getClientId());
    }
    // With no sessions, null is returned before any query runs.
    if (query.length() == 0) return null;
    // Cuts the trailing "or ": with two sessions, "(a) or (b) or " becomes "(a) or (b) ".
    int last = query.lastIndexOf("or");
    query = query.substring(0, last);
    if (pageSeq != null) {
      // pageSeq goes last because its placeholder follows the session clause in the WHERE text.
      args.add(pageSeq);
    }
    String[] arrArgs = new String[args.size()];
    args.toArray(arrArgs);

    if (pageSeq == null) {
      table = "DPage,Asset";
      columns = new String[] {
        "DPage.userId",
        "DPage.entranceId",
        "DPage.assetId",
        "DPage.pageId",
        "DPage.dPageType",
        "DPage.mediaType",
        "DPage.assetSerialId",
        "DPage.assetSeq",
        "DPage.isEpub",
        "DPage.requestCount"
      };
      // downloadStatus is pasted into the SQL text rather than bound, so a status of 2 yields
      // "Asset.downloadEpubStatus=2".
      whereClause = "(" + query + ")" + " and Asset.serialId = DPage.assetSerialId and "
        + "((DPage.isEpub = 1 " +
        "and Asset.downloadEpubStatus="
        + downloadStatus
        +
        ") or (DPage.isEpub = 0 and " +
        "Asset.downloadHejStatus="
        + downloadStatus
        + ")) and requestCount <= 3";

      c = db.query(table, columns, whereClause, arrArgs, null, null, "assetSeq asc,"
        + "pageSeq asc");
    } else {
      table = "DPage,Asset";
      columns = new String[] {
        "DPage.userId",
        "DPage.entranceId",
        "DPage.assetId",
        "DPage.pageId",
        "DPage.dPageType",
        "DPage.mediaType",
        "DPage.assetSerialId",
        "DPage.assetSeq",
        "DPage.isEpub",
        "DPage.requestCount"
      };

      whereClause = "(" + query + ")" + " and Asset.serialId = DPage.assetSerialId and "
        + "((DPage.isEpub = 1 "
        +
        "and Asset.downloadEpubStatus="
        + downloadStatus
        +
        ") or (DPage.isEpub = 0 and "
        +
        "Asset.downloadHejStatus="
        + downloadStatus
        + ")) and DPage.pageSeq >= ? "
        + "and DPage.pageId not like '%/%' "
        + "and requestCount <= 3";
      c = db.query(table, columns, whereClause, arrArgs, null, null, "assetSeq asc,"
        + "pageSeq asc");
    }
    if (c.moveToFirst()) {
      AssetFile f = null;
      for (int i = 0; i < c.getCount(); i++) {
        AssetFile page = readPage(c, findPageType(c.getString(4)));

        if (page == null || !arrMd5.contains(page.getChecksum())) {
          f = page;
          break;
        }
        c.moveToNext();
      }
      c.close();
      return f;
    } else {
      Thread.currentThread().getName();
      c.close();
    }
    return null;
  }

  /**
   * Puts the batch ahead of everything stored: every existing row, for all users, moves up one
   * assetSeq, and the new rows get 1, so assets at 1 and 2 become 2 and 3. The shift runs before
   * the transaction begins, so it stays applied even if the inserts are rolled back.
   */
  @Override public void updateAll(List<AssetFile> files) {
    ContentValues values = new ContentValues();
    StringBuilder query = new StringBuilder();
    query.append("update DPage set assetSeq = assetSeq + 1");
    SQLiteStatement stmt = db.compileStatement(query.toString());
    stmt.execute();
    stmt.close();

    db.beginTransaction();
    try {
    for (int i = 0; i < files.size(); i++) {
      values.put("userId", files.get(i).getName());
      values.put("assetId", files.get(i).getPath());
      values.put("assetSeq", 1);
      values.put("pageId", files.get(i).getChecksum());
      values.put("pageSeq", String.valueOf(i));
      values.put("entranceId", files.get(i).getUrl());
      values.put("dPageType", files.get(i).getType().value);
      values.put("mediaType", files.get(i).getKey());
      values.put("assetSerialId", files.get(i).getMimeType());
      values.put("isEpub", files.get(i).isRequired());
      values.put("requestCount", String.valueOf(files.get(i).getSegmentCount()));
      db.insert("DPage", null, values);
      values.clear();
    }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      db.releaseMemory();
    }
  }

  /**
   * Moves one asset to the front: if any row matches the four keys, every row shifts up by one and
   * the matching rows are then set to 1, so A=1, B=2, C=3 becomes A=2, B=3, C=1 when C is chosen.
   * With no match nothing changes. The shift and the update are separate statements, so a failure
   * between them leaves the shift applied.
   */
  @Override public void updateFields(String userId, String entranceId, String assetId, String mediaType) {
    String table = "DPage";
    String selection = "userId=? and entranceId=? and assetId=? and mediaType=?";
    String[] selectionArgs = new String[] { userId, entranceId, assetId, mediaType };

    Cursor c = db.query(table, new String[] {
      "assetSeq"
    }, selection, selectionArgs, null, null, null);

    try {
      int assetSeq = 0;
      if (c.moveToFirst()) {
        assetSeq = c.getInt(0);
        StringBuilder query = new StringBuilder();
        query.append("update DPage set assetSeq = assetSeq + 1 ");
        SQLiteStatement stmt = db.compileStatement(query.toString());
        stmt.execute();
        stmt.close();
        ContentValues values = new ContentValues();
        assetSeq = 1;
        values.put("assetSeq", assetSeq);
        String whereClause = "userId=? and entranceId=? and assetId=? and mediaType=?";
        db.update(table, values, whereClause, selectionArgs);
      }
    } catch (Exception e) {
      e.getMessage();
    } finally {
      c.close();
      db.releaseMemory();
    }
  }

  /**
   * Returns only the first row in assetSeq then pageSeq order, with no skip list, or null; with
   * pageSeq given, pages whose pageId contains '/' are also dropped.
   */
  @Override public AssetFile findByKey(String serialId, String pageSeq) {
    Cursor c = null;
    String[] columns = new String[] {
      "DPage.userId",
      "DPage.entranceId",
      "DPage.assetId",
      "DPage.pageId",
      "DPage.dPageType",
      "DPage.mediaType",
      "DPage.assetSerialId",
      "DPage.assetSeq",
      "DPage.isEpub",
      "DPage.requestCount"
    };
    String table = "DPage,Asset";
    String whereClause = "Asset.serialId=? and Asset.serialId = DPage.assetSerialId and requestCount <= 3";
    String[] whereArgs = new String[] { serialId };
    if (pageSeq == null) {
      c = db.query(table, columns, whereClause, whereArgs, null, null, "assetSeq asc,"
        + "pageSeq asc");
    } else {
      whereClause =
        "Asset.serialId=? and Asset.serialId = DPage.assetSerialId and DPage.pageSeq >= ? "
          + "and DPage.pageId not like '%/%' "
          + "and requestCount <= 3";
      whereArgs = new String[] { serialId, pageSeq };
      c = db.query(table, columns, whereClause, whereArgs, null, null, "assetSeq asc,"
        + "pageSeq asc");
    }
    if (c.moveToFirst()) {
      c.getString(7);
      AssetFile f = readPage(c, findPageType(c.getString(4)));
      c.close();
      return f;
    } else {
      Thread.currentThread().getName();
      c.close();
    }
    return null;
  }

  /**
   * Same session and status filter as findMatching, but without the requestCount limit or a skip
   * list; returns the first row in ascending assetSeq then pageSeq order, or null.
   */
  @Override public AssetFile findLatest(String downloadStatus, String pageSeq) {
    String table;
    AssetFile f = null;
    String[] columns;
    String whereClause;
    Cursor c = null;
    ArrayList<String> args = new ArrayList<String>();
    String query = "";
    for (LibrarySession session : SessionManager.getInstance().getSessions()) {
      UserAccount user = session.getUser();
      query += "(DPage.userId=? and DPage.entranceId=?) or ";
      args.add(user.getUserId());
      args.add(session.getClientId());
    }
    if (query.length() == 0) return null;
    int last = query.lastIndexOf("or");
    query = query.substring(0, last);
    if (pageSeq != null) args.add(pageSeq);
    String[] arrArgs = new String[args.size()];
    args.toArray(arrArgs);

    if (pageSeq == null) {
      table = "DPage,Asset";
      columns = new String[] {
        "DPage.userId",
        "DPage.entranceId",
        "DPage.assetId",
        "DPage.pageId",
        "DPage.dPageType",
        "DPage.mediaType",
        "DPage.assetSerialId",
        "DPage.assetSeq",
        "DPage.isEpub",
        "DPage.requestCount"
      };
      whereClause = "(" + query + ")" + " and Asset.serialId = DPage.assetSerialId and "
        + "((DPage.isEpub = 1 " +
        "and Asset.downloadEpubStatus="
        + downloadStatus
        +
        ") or (DPage.isEpub = 0 and " +
        "Asset.downloadHejStatus="
        + downloadStatus
        + "))";

      c = db.query(table, columns, whereClause, arrArgs, null, null, "assetSeq asc,"
        + "pageSeq asc");
    } else {
      table = "DPage,Asset";
      columns = new String[] {
        "DPage.userId",
        "DPage.entranceId",
        "DPage.assetId",
        "DPage.pageId",
        "DPage.dPageType",
        "DPage.mediaType",
        "DPage.assetSerialId",
        "DPage.assetSeq",
        "DPage.isEpub",
        "DPage.requestCount"
      };

      whereClause = "(" + query + ")" + " and Asset.serialId = DPage.assetSerialId and "
        + "((DPage.isEpub = 1 "
        +
        "and Asset.downloadEpubStatus="
        + downloadStatus
        +
        ") or (DPage.isEpub = 0 and "
        +
        "Asset.downloadHejStatus="
        + downloadStatus + "))"
        + " and DPage.pageSeq >= ? "
        + "and DPage.pageId not like '%/%'";

      c = db.query(table, columns, whereClause, arrArgs, null, null, "assetSeq asc,"
        + "pageSeq asc");
    }
    if (c.moveToFirst()) {
      f = readPage(c, findPageType(c.getString(4)));
      c.close();
      return f;
    } else {
      Thread.currentThread().getName();
      c.close();
    }
    return null;
  }

  // true when no such page is stored yet
  @Override public boolean isPageAbsent(String userId, String assetId, String entranceId, String pageId, String dPageType) {
    String table;
    String[] selectionArgs;
    String[] columns;
    String selection;

    table = "DPage";
    columns = new String[] {
      "userId"
    };
    selection = "userId=? and entranceId=? and assetId=? and pageId=? and dPageType=?";
    // Only the part of pageId after the first "EXAMPLECO/" is compared, so "xEXAMPLECO/p1" is
    // looked up as "p1". A pageId lacking that text has no element 1, and the split throws
    // ArrayIndexOutOfBoundsException; isPageAbsentWithMedia splits the same way.
    selectionArgs = new String[] { userId, entranceId, assetId, pageId.split("EXAMPLECO/")[1],
      dPageType };
    Cursor c = db.query(table, columns, selection, selectionArgs, null, null, null);

    if (c.moveToFirst()) {
      c.close();
      return false;
    } else {
      c.close();
    }
    return true;
  }

  /**
   * Returns null when no constant's value equals the stored text, and readPage passes that null on
   * as the page type.
   */
  public final AssetFile.FileType findPageType(String value) {
    for (AssetFile.FileType t : AssetFile.FileType.values()) {
      if (t.value.equals(value)) return t;
    }
    return null;
  }

  /**
   * Reads by position, so the cursor must have the ten-column layout the lookups use. dPageType
   * arrives already mapped, assetSeq at index 7 is not read, and requestCount becomes
   * segmentCount, which saveAll and updateRequestCount write back.
   */
  public final AssetFile readPage(Cursor c, AssetFile.FileType type) {
    AssetFile file = new AssetFile(c.getString(0), // userId
      c.getString(1), // entranceId
      c.getString(2), // assetId
      c.getString(3), // pageId
      c.getString(5), // mediaType
      c.getString(6), // assetSerialId
      type, // dPageType
      (c.getString(8).equals("1")));
    file.segmentCount = c.getInt(9);
    return file;
  }

  /**
   * If any row for the file's userId, entranceId, assetId and mediaType has requestCount below 3,
   * the result is true. Otherwise the result is false when rows exist, all at 3 or more, and true
   * when there are none: counts 3 and 5 give false, counts 2 and 5 give true.
   */
  public boolean isDownloadable(AssetFile file) {
    String table;
    String[] selectionArgs;
    String[] columns;
    String selection;

    table = "DPage";
    columns = new String[] {
      "userId"
    };
    selection = "userId=? and entranceId=? and assetId=? and mediaType=? and requestCount < 3";
    selectionArgs = new String[] { file.getName(), file.getUrl(), file.getPath(), file.getKey() };
    Cursor c = db.query(table, columns, selection, selectionArgs, null, null, null);
    if (c.moveToFirst()) {
      c.close();
      return true;
    } else {
      c.close();
    }

    table = "DPage";
    columns = new String[] {
      "userId"
    };
    selection = "userId=? and entranceId=? and assetId=? and mediaType=?";
    selectionArgs = new String[] { file.getName(), file.getUrl(), file.getPath(), file.getKey() };
    Cursor c2 = db.query(table, columns, selection, selectionArgs, null, null, null);
    if (c2.moveToFirst()) {
      c2.close();
      return false;
    } else {
      c2.close();
    }
    return true;
  }

  public boolean isPageAbsentWithMedia(String userId, String assetId, String entranceId,
    String pageId, String dPageType, String mediaType) {
    // Without a mediaType the check falls back to isPageAbsent, which matches a row with any
    // mediaType.
    if (mediaType == null) {
      return isPageAbsent(userId, assetId, entranceId, pageId, dPageType);
    }
    String table = "DPage";
    String columns[] = new String[] { "userId" };
    String selection = "userId=? and entranceId=? and assetId=? and pageId=? and dPageType=? and "
      + "mediaType=?";
    String[] selectionArgs = new String[] { userId, entranceId, assetId, pageId.split("EXAMPLECO/")[1],
      dPageType, mediaType };
    Cursor c = db.query(table, columns, selection, selectionArgs, null, null, null);

    if (c.moveToFirst()) {
      c.close();
      return false;
    } else {
      c.close();
    }
    return true;
  }

  /**
   * Setting requestCount to 0 on every row of the asset and mediaType lets those rows pass the
   * requestCount limits again.
   */
  public void resetRequestCount(String userId, String assetId, String entranceId,
    String mediaType) {
    try {
      ContentValues values = new ContentValues();
      values.put("requestCount", "0");
      String whereClause = "userId=? and assetId=? and entranceId=? and mediaType=?";
      String[] whereArgs = new String[] { userId, assetId, entranceId, mediaType };
      db.update("DPage", values, whereClause, whereArgs);
    } catch (Exception e) {
      e.getMessage();
    } finally {
      db.releaseMemory();
    }
  }

  /**
   * The count is copied from f as is; nothing here increments it.
   */
  public void updateRequestCount(AssetFile f) {
    try {
      ContentValues values = new ContentValues();
      values.put("requestCount", String.valueOf(f.getSegmentCount()));
      f.getPath();
      f.getUrl();
      f.getSegmentCount();
      String whereClause = "userId=? and assetId=? and pageId=? and entranceId=? and mediaType=?"
        + " and dPageType=?";
      String[] whereArgs = new String[] {
        f.getName(),
        f.getPath(),
        f.getChecksum(),
        f.getUrl(),
        f.getKey(),
        f.getType().value
      };
      db.update("DPage", values, whereClause, whereArgs);
    } catch (Exception e) {
      e.getMessage();
    } finally {
      db.releaseMemory();
    }
  }
}
