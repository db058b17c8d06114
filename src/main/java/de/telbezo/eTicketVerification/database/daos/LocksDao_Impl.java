/*
 * Keeps four lock lists in separate tables: asymmetric keys, symmetric keys, org ids and SAM ids.
 * Each list has a bulk insert, a delete-all and a lookup that returns the matched key column or
 * null. Inserts run in one transaction per list, and each delete-all reuses its own compiled
 * statement inside a transaction. Date fields pass through one shared RoomConverters instance both
 * when stored and when used as lookup arguments. Delete and insert are separate transactions, so a
 * caller running one after the other can be observed between them with an empty table.
 */
package de.telbezo.eTicketVerification.database.daos;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.telbezo.eTicketVerification.database.RoomConverters;
import de.telbezo.eTicketVerification.database.entities.LockListKeyAsymEntry;
import de.telbezo.eTicketVerification.database.entities.LockListKeySymEntry;
import de.telbezo.eTicketVerification.database.entities.LockListOrgEntry;
import de.telbezo.eTicketVerification.database.entities.LockListSamEntry;

import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LocksDao_Impl implements LocksDao {
  private final RoomDatabase __db;

  // Shared by both key-table inserts and both key lookups, so a Date becomes the same string on
  // write and on query.
  private final RoomConverters __roomConverters = new RoomConverters();

  // One insertion adapter per table, each built once in the constructor.
  private final EntityInsertionAdapter<LockListKeyAsymEntry> __insertionAdapterOfLockListKeyAsymEntry;

  private final EntityInsertionAdapter<LockListKeySymEntry> __insertionAdapterOfLockListKeySymEntry;

  private final EntityInsertionAdapter<LockListOrgEntry> __insertionAdapterOfLockListOrgEntry;

  private final EntityInsertionAdapter<LockListSamEntry> __insertionAdapterOfLockListSamEntry;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLockKeyAsym;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLockKeySym;

  private final SharedSQLiteStatement __preparedStmtOfDeletLockOrg;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLockSam;

  public LocksDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLockListKeyAsymEntry = new EntityInsertionAdapter<LockListKeyAsymEntry>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE: a conflicting row is overwritten by the new values rather than failing the
        // batch.
        return "INSERT OR REPLACE INTO `locklistkeyasym` (`sperrAntragssteller_ID`,`signaturSchluessel`,`keyAkzeptanzEnde`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, LockListKeyAsymEntry value) {
        stmt.bindLong(1, value.getLockOrgid());
        stmt.bindString(2, value.getSigningKey());
        final String _tmp;
        // The converter may return null; that branch binds SQL NULL because bindString rejects
        // null.
        _tmp = __roomConverters.dateToTimestamp(value.getEndOfValidity());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
      }
    };
    this.__insertionAdapterOfLockListKeySymEntry = new EntityInsertionAdapter<LockListKeySymEntry>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `locklistkeysym` (`schluesselNummer`,`schluesselVersion`,`schluesselInhaber_ID`,`keyAkzeptanzEnde`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, LockListKeySymEntry value) {
        // Bound in createQuery's column order: number, version, owner id, then the converted end
        // date at index 4.
        stmt.bindLong(1, value.getKeyNr());
        stmt.bindLong(2, value.getKeyVersion());
        stmt.bindLong(3, value.getKeyOwnerId());
        final String _tmp;
        _tmp = __roomConverters.dateToTimestamp(value.getEndOfValidity());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
      }
    };
    this.__insertionAdapterOfLockListOrgEntry = new EntityInsertionAdapter<LockListOrgEntry>(__db) {
      @Override
      protected String createQuery() {
        // OR IGNORE, unlike the other three tables: an org row that conflicts is skipped, not
        // replaced, and the rest of the batch still goes in.
        return "INSERT OR IGNORE INTO `locklistorgid` (`orgSperrkandidat`) VALUES (?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, LockListOrgEntry value) {
        stmt.bindLong(1, value.getLockOrgid());
      }
    };
    this.__insertionAdapterOfLockListSamEntry = new EntityInsertionAdapter<LockListSamEntry>(__db) {
      @Override
      protected String createQuery() {
        // Both the SAM id and its sequence number are stored, and a conflicting row is replaced.
        return "INSERT OR REPLACE INTO `locklistsam` (`samSperrkandidat`,`samSequenznummer`) VALUES (?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, LockListSamEntry value) {
        stmt.bindLong(1, value.getLockSamId());
        stmt.bindLong(2, value.getLockSeqNr());
      }
    };
    // Four separate delete statements, each acquired and released only by its own delete method.
    this.__preparedStmtOfDeleteLockKeyAsym = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM locklistkeyasym";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteLockKeySym = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM locklistkeysym";
        return _query;
      }
    };
    this.__preparedStmtOfDeletLockOrg = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from locklistorgid";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteLockSam = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM locklistsam";
        return _query;
      }
    };
  }

  @Override
  public void insertLockKeyAsym(List<LockListKeyAsymEntry> lockKeyAsymEntries) {
    __db.assertNotSuspendingTransaction();
    // The whole list commits together or, if any row throws, is rolled back by endTransaction; an
    // empty list writes nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLockListKeyAsymEntry.insert(lockKeyAsymEntries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertLockKeySym(List<LockListKeySymEntry> lockSymkeys) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLockListKeySymEntry.insert(lockSymkeys);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertLockOrg(List<LockListOrgEntry> lockOrgids) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLockListOrgEntry.insert(lockOrgids);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertLokSam(List<LockListSamEntry> lockSams) {
    __db.assertNotSuspendingTransaction();
    // Same one-transaction pattern as the other three inserts, using the SAM adapter.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLockListSamEntry.insert(lockSams);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLockKeyAsym() {
    __db.assertNotSuspendingTransaction();
    // The outer finally returns the shared statement even if the delete or the transaction fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLockKeyAsym.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteLockKeyAsym.release(_stmt);
    }
  }

  @Override
  public void deleteLockKeySym() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLockKeySym.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteLockKeySym.release(_stmt);
    }
  }

  @Override
  public void deletLockOrg() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletLockOrg.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeletLockOrg.release(_stmt);
    }
  }

  @Override
  public void deleteLockSam() {
    __db.assertNotSuspendingTransaction();
    // Same acquire, transaction and release order as the other three deletes.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLockSam.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteLockSam.release(_stmt);
    }
  }

  @Override
  public String getLockKeyAsym(String signingKey, Date eovDate) {
    // A row matches only if its key equals signingKey and its stored keyAkzeptanzEnde value is
    // less than the converted eovDate. A null eovDate binds NULL, and a comparison with NULL is
    // never true, so the method then returns null.
    final String _sql = "SELECT signaturSchluessel FROM locklistkeyasym WHERE signaturSchluessel = ? AND keyAkzeptanzEnde < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, signingKey);
    _argIndex = 2;
    final String _tmp;
    _tmp = __roomConverters.dateToTimestamp(eovDate);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // Only the first matching row is read, and the value returned is the stored key, which
      // equals signingKey.
      if(_cursor.moveToFirst()) {
        // A NULL column also gives null, which callers cannot tell apart from no match.
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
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
  public Integer getLockKeySym(int keyNr, int keyVersion, int keyOwnerId, Date eovDate) {
    // All three key fields must match and the stored end value must be below eovDate. For example,
    // getLockKeySym(3, 2, 100, d) returns 3 when such a row exists, otherwise null.
    final String _sql = "SELECT schluesselNummer FROM locklistkeysym WHERE schluesselNummer = ? AND schluesselVersion = ? AND schluesselInhaber_ID = ? AND keyAkzeptanzEnde < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, keyNr);
    _argIndex = 2;
    _statement.bindLong(_argIndex, keyVersion);
    _argIndex = 3;
    _statement.bindLong(_argIndex, keyOwnerId);
    _argIndex = 4;
    final String _tmp;
    _tmp = __roomConverters.dateToTimestamp(eovDate);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          // The result is a boxed Integer, so callers must test for null before unboxing.
          _result = _cursor.getInt(0);
        }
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
  public Integer getLockOrg(int orgId) {
    // Exact match with no date limit: getLockOrg(42) returns 42 if that org id is stored,
    // otherwise null.
    final String _sql = "SELECT orgSperrkandidat FROM locklistorgid WHERE orgSperrkandidat = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, orgId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getInt(0);
        }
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
  public Integer getLockSAM(int lockSamId) {
    // Matches on samSperrkandidat alone; the stored sequence number plays no part in this lookup.
    final String _sql = "SELECT samSperrkandidat FROM locklistsam WHERE samSperrkandidat = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, lockSamId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getInt(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
