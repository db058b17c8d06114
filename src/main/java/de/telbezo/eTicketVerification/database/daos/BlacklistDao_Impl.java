/*
 * Reads and writes the blacklist table through one RoomDatabase. The constructor builds a reusable
 * insert statement and a reusable delete statement. Writes run inside their own transactions. Each
 * read binds its arguments to a pooled query, maps at most the first row into a BlacklistEntry or
 * returns null, then closes the cursor and hands the query back to the pool. The four entitlement
 * and application checks run no SQL here; they pass this instance to BlacklistDao.DefaultImpls.
 */
package de.telbezo.eTicketVerification.database.daos;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.telbezo.eTicketVerification.database.entities.BlacklistEntry;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BlacklistDao_Impl implements BlacklistDao {
  // Database behind every statement in this class; its beginTransaction and endTransaction calls
  // bracket each write.
  private final RoomDatabase __db;

  // Built once and reused for every insertEntities call; bind fills placeholders 1 to 5 in the
  // same column order as createQuery, so the two must change together.
  private final EntityInsertionAdapter<BlacklistEntry> __insertionAdapterOfBlacklistEntry;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllEntities;

  public BlacklistDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBlacklistEntry = new EntityInsertionAdapter<BlacklistEntry>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE means an entry that conflicts with a stored row overwrites it instead of
        // aborting the whole batch.
        return "INSERT OR REPLACE INTO `blacklist` (`type`,`orgId`,`number`,`instanceNum`,`lockMode`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, BlacklistEntry value) {
        // Placeholder indexes are 1-based, and the four numeric fields all go through bindLong
        // whatever their Java width.
        stmt.bindString(1, value.getType());
        stmt.bindLong(2, value.getOrgId());
        stmt.bindLong(3, value.getNumber());
        stmt.bindLong(4, value.getInstanceNum());
        stmt.bindLong(5, value.getLockMode());
      }
    };
    // A single compiled DELETE kept for reuse; deleteAllEntities must release it after each use.
    this.__preparedStmtOfDeleteAllEntities = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM blacklist";
        return _query;
      }
    };
  }

  @Override
  public void insertEntities(List<BlacklistEntry> entities) {
    // Room's guard that refuses this blocking call while a suspending transaction is active on the
    // thread.
    __db.assertNotSuspendingTransaction();
    // The whole list is written in one transaction. If any row throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back every row of the batch. An empty list commits with
    // nothing written.
    __db.beginTransaction();
    try {
      __insertionAdapterOfBlacklistEntry.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllEntities() {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement. The outer finally returns it even when the
    // delete or the transaction fails, so the shared copy is not left marked as in use.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllEntities.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAllEntities.release(_stmt);
    }
  }

  @Override
  public BlacklistEntry firstEntry() {
    // Without ORDER BY, SQLite decides which row is first; on an empty table the method returns
    // null.
    final String _sql = "SELECT * FROM blacklist  LIMIT 1";
    // Pooled query with zero arguments; it is released in the finally only after the cursor is
    // closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the column order of SELECT * does not matter; a missing
      // column makes this call throw.
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "orgId");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfInstanceNum = CursorUtil.getColumnIndexOrThrow(_cursor, "instanceNum");
      final int _cursorIndexOfLockMode = CursorUtil.getColumnIndexOrThrow(_cursor, "lockMode");
      final BlacklistEntry _result;
      // moveToFirst is false when no row came back, and that is the only path to a null result.
      if(_cursor.moveToFirst()) {
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final int _tmpOrgId;
        _tmpOrgId = _cursor.getInt(_cursorIndexOfOrgId);
        final long _tmpNumber;
        _tmpNumber = _cursor.getLong(_cursorIndexOfNumber);
        final int _tmpInstanceNum;
        _tmpInstanceNum = _cursor.getInt(_cursorIndexOfInstanceNum);
        final int _tmpLockMode;
        _tmpLockMode = _cursor.getInt(_cursorIndexOfLockMode);
        _result = new BlacklistEntry(_tmpType,_tmpOrgId,_tmpNumber,_tmpInstanceNum,_tmpLockMode);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public BlacklistEntry isBlacklisted(String type, int orgId, long number) {
    // All three keys must match. For example, isBlacklisted(t, 7, 1234) binds ?1 = t, ?2 = 7 and
    // ?3 = 1234, then returns that entry or null.
    final String _sql = "SELECT * FROM blacklist WHERE type = ? AND orgId = ? AND number = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, type);
    _argIndex = 2;
    // The int orgId is widened to long for binding, matching how insert binds it.
    _statement.bindLong(_argIndex, orgId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, number);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "orgId");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfInstanceNum = CursorUtil.getColumnIndexOrThrow(_cursor, "instanceNum");
      final int _cursorIndexOfLockMode = CursorUtil.getColumnIndexOrThrow(_cursor, "lockMode");
      final BlacklistEntry _result;
      if(_cursor.moveToFirst()) {
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final int _tmpOrgId;
        _tmpOrgId = _cursor.getInt(_cursorIndexOfOrgId);
        final long _tmpNumber;
        _tmpNumber = _cursor.getLong(_cursorIndexOfNumber);
        final int _tmpInstanceNum;
        _tmpInstanceNum = _cursor.getInt(_cursorIndexOfInstanceNum);
        final int _tmpLockMode;
        _tmpLockMode = _cursor.getInt(_cursorIndexOfLockMode);
        _result = new BlacklistEntry(_tmpType,_tmpOrgId,_tmpNumber,_tmpInstanceNum,_tmpLockMode);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public BlacklistEntry getEntryByKeys(int orgId, long number) {
    // Unlike isBlacklisted, type is not filtered and there is no LIMIT. When rows of several types
    // share this orgId and number, only the first row the cursor yields is returned.
    final String _sql = "SELECT * FROM blacklist WHERE orgId = ? AND number = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, orgId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, number);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "orgId");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfInstanceNum = CursorUtil.getColumnIndexOrThrow(_cursor, "instanceNum");
      final int _cursorIndexOfLockMode = CursorUtil.getColumnIndexOrThrow(_cursor, "lockMode");
      final BlacklistEntry _result;
      if(_cursor.moveToFirst()) {
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final int _tmpOrgId;
        _tmpOrgId = _cursor.getInt(_cursorIndexOfOrgId);
        final long _tmpNumber;
        _tmpNumber = _cursor.getLong(_cursorIndexOfNumber);
        final int _tmpInstanceNum;
        _tmpInstanceNum = _cursor.getInt(_cursorIndexOfInstanceNum);
        final int _tmpLockMode;
        _tmpLockMode = _cursor.getInt(_cursorIndexOfLockMode);
        _result = new BlacklistEntry(_tmpType,_tmpOrgId,_tmpNumber,_tmpInstanceNum,_tmpLockMode);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getCount() {
    // COUNT(*) yields exactly one row even on an empty table, so the result is the count itself, 0
    // when empty; the else branch only covers a cursor with no row.
    final String _sql = "SELECT COUNT(*) FROM blacklist";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // These four checks hold no logic of their own: each forwards this instance and its arguments to
  // the interface's DefaultImpls helper.
  @Override
  public BlacklistEntry getEntitlementBlacklisted(int orgId, long number) {
    return BlacklistDao.DefaultImpls.getEntitlementBlacklisted(this, orgId, number);
  }

  @Override
  public BlacklistEntry getApplicationBlacklisted(int orgId, long number) {
    return BlacklistDao.DefaultImpls.getApplicationBlacklisted(this, orgId, number);
  }

  @Override
  public boolean isEntitlementBlacklisted(int orgId, long number) {
    return BlacklistDao.DefaultImpls.isEntitlementBlacklisted(this, orgId, number);
  }

  @Override
  public boolean isApplicationBlacklisted(int orgId, long number) {
    return BlacklistDao.DefaultImpls.isApplicationBlacklisted(this, orgId, number);
  }

  // Reports no type converters; every blacklist column is bound as a plain string or number.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
