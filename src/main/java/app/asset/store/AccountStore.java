/*
 * Persists UserAccount records in the SQLite table User, using the handle from DatabaseHolder, and
 * maps each column onto a differently named account field. The constructor creates the table if it
 * is absent, so an instance can be used as soon as it is built. findUser and listUsers read rows
 * into accounts, while insertUser, updateUser and deleteUser write them, all through one shared
 * database handle. The displayName field travels through the password column: insertUser encrypts
 * it with AesUtils and encodes it with ByteCodec, and the read methods pass the stored string's
 * bytes to AesUtils.decrypt.
 */
package app.asset.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import codec.ByteCodec;

import com.ralrelix.domain.UserAccount;

import java.util.ArrayList;
import java.util.List;

public class AccountStore {

    public final String tableName = "User";
    /**
     * The primary key is the pair (userId, entranceId), so one userId can own several rows with
     * different entranceId values; isLogin is 0 when an insert leaves it out.
     */
    public final String createTableSql = "create table if not exists User(userId varchar(200) not null, serialId varchar(200),password varchar(200), entranceId varchar(200), email varchar(200), "
            + "ralrelixType varchar(100),colibId varchar(100),isLogin int default 0,primary key(userId, entranceId));";
    /**
     * Field initializers run before the constructor body, so the handle already exists when the
     * constructor issues CREATE TABLE.
     */
    public final SQLiteDatabase database = DatabaseHolder.getDatabase();

    public AccountStore() {
        database.execSQL(createTableSql);
    }

    public boolean deleteUser(String userId) {
        // Removes every row with this userId, whatever its entranceId, and returns true when at
        // least one row was deleted.
        int rows = database.delete(tableName, "userId=?", new String[] { userId });
        return rows != 0;
    }

    public UserAccount findUser(String userId) {
        Cursor cursor = null;
        UserAccount account = null;
        try {
            // Because entranceId is part of the key, several rows may match; only the first row
            // the cursor yields is read. The method returns null when no row matches.
            cursor = database.query(tableName, null, "userId=?", new String[] { userId }, null, null, null);
            if (cursor.moveToFirst()) {
                account = new UserAccount();
                account.userId = cursor.getString(cursor.getColumnIndex("userId"));
                account.phone = cursor.getString(cursor.getColumnIndex("serialId"));
                account.email = cursor.getString(cursor.getColumnIndex("email"));
                account.accessToken = cursor.getString(cursor.getColumnIndex("entranceId"));
                String password = cursor.getString(cursor.getColumnIndex("password"));
                // A null stored password makes getBytes throw here; the finally block still closes
                // the cursor before the exception leaves.
                account.displayName = new String(AesUtils.decrypt(password.getBytes()));
                account.avatarUrl = cursor.getString(cursor.getColumnIndex("ralrelixType"));
                account.libraryCode = cursor.getString(cursor.getColumnIndex("colibId"));
                // Any isLogin value other than 1, including 0, reads as inactive.
                account.active = cursor.getInt(cursor.getColumnIndex("isLogin")) == 1 ? true : false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Runs whether the query succeeded or threw, so SQLite is asked to free spare memory
            // after every read.
            database.releaseMemory();
        }
        return account;
    }

    public List<UserAccount> listUsers() {
        // Stays null when the table is empty, so callers get null rather than an empty list.
        List<UserAccount> accounts = null;
        Cursor cursor = null;
        try {
            cursor = database.query(tableName, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                accounts = new ArrayList<UserAccount>();
                // The bound is the row count once moveToFirst has succeeded; each pass reads the
                // current row and then advances the cursor.
                for (int i = 0; i < cursor.getCount(); i++) {
                    UserAccount account = new UserAccount();
                    account.userId = cursor.getString(cursor.getColumnIndex("userId"));
                    account.phone = cursor.getString(cursor.getColumnIndex("serialId"));
                    String password = cursor.getString(cursor.getColumnIndex("password"));
                    account.displayName = new String(AesUtils.decrypt(password.getBytes()));
                    account.email = cursor.getString(cursor.getColumnIndex("email"));
                    account.accessToken = cursor.getString(cursor.getColumnIndex("entranceId"));
                    account.avatarUrl = cursor.getString(cursor.getColumnIndex("ralrelixType"));
                    account.libraryCode = cursor.getString(cursor.getColumnIndex("colibId"));
                    account.active = cursor.getInt(cursor.getColumnIndex("isLogin")) == 1 ? true : false;
                    accounts.add(account);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.releaseMemory();
        }
        return accounts;
    }

    public boolean insertUser(UserAccount account) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("userId", account.getUserId());
            cv.put("serialId", account.getPhone());
            cv.put("entranceId", account.getAccessToken());
            cv.put("email", account.getEmail());
            String password = new String(ByteCodec.encode(AesUtils.encrypt(account.getDisplayName().getBytes())));
            cv.put("password", password);
            cv.put("ralrelixType", account.getAvatarUrl());
            cv.put("colibId", account.getLibraryCode());
            // Android binds a Boolean value as 1 or 0, which the read methods compare against 1;
            // updateUser writes 1 or 0 explicitly.
            cv.put("isLogin", account.isActive());
            // insert returns the new row id, or -1 when the row is rejected, for example on a
            // clash with an existing (userId, entranceId) pair; exceptions thrown while building
            // the values also end in false.
            return (int) database.insert(tableName, null, cv) != -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean updateUser(UserAccount account) {
        ContentValues cv = new ContentValues();
        cv.put("email", account.getEmail());
        cv.put("isLogin", account.isActive() ? 1 : 0);
        // Only email and isLogin are rewritten. Every row sharing the userId is updated regardless
        // of entranceId, and the method returns true if any row changed.
        int n = database.update(tableName, cv, "userId=?", new String[] { account.getUserId() });
        return n != 0;
    }
}
