/*
 * Builds the open helper for the blacklist database and hands out one shared DAO. RoomOpenHelper
 * drives the delegate: createAllTables on a new file, onCreate and onOpen to run registered
 * callbacks, and onValidateSchema to compare the blacklist table found on disk with the expected
 * columns. The identity hash passed twice to RoomOpenHelper equals the one written into
 * room_master_table. clearAllTables empties the table in one transaction.
 */
package de.telbezo.eTicketVerification.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import de.telbezo.eTicketVerification.database.daos.BlacklistDao;
import de.telbezo.eTicketVerification.database.daos.BlacklistDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Room implementation of BlacklistDatabase. The table follows the SQL of BlacklistDao_Impl. A
 * downloaded blacklist.db without room_master_table is checked against this table before use.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BlacklistDatabase_Impl extends BlacklistDatabase {
  // Volatile so the unlocked first check in BlacklistDao sees a DAO fully built by another thread.
  private volatile BlacklistDao _blacklistDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 14 is the schema version Room compares with the file's version to decide whether to create,
    // migrate or just open it.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(14) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Composite key: at most one row per type, orgId and number. instanceNum and lockMode are
        // outside the key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `blacklist` (`type` TEXT NOT NULL, `orgId` INTEGER NOT NULL, `number` INTEGER NOT NULL, `instanceNum` INTEGER NOT NULL, `lockMode` INTEGER NOT NULL, PRIMARY KEY(`type`, `orgId`, `number`))");
        // Written on every create so later opens can compare the stored hash with the one given to
        // RoomOpenHelper.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b1ac0e5d3f7a4c2e9d6b8a1f0c3e5d71')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Leaves room_master_table in place; only the data table is dropped.
        db.execSQL("DROP TABLE IF EXISTS `blacklist`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Guarded because mCallbacks may be null.
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) _callback.onCreate(db);
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stores the open database in RoomDatabase before the tracker is set up and callbacks run.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) _callback.onOpen(db);
        }
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // In the expected layout, 1 to 3 give each column's position in the primary key and 0
        // marks a column outside it. This matches PRIMARY KEY(type, orgId, number) above.
        final HashMap<String, TableInfo.Column> _columns = new HashMap<>(5);
        _columns.put("type", new TableInfo.Column("type", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("orgId", new TableInfo.Column("orgId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("number", new TableInfo.Column("number", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("instanceNum", new TableInfo.Column("instanceNum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("lockMode", new TableInfo.Column("lockMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys or indices are expected.
        final TableInfo _info = new TableInfo("blacklist", _columns, new HashSet<>(0), new HashSet<>(0));
        final TableInfo _existing = TableInfo.read(db, "blacklist");
        // The message shows both layouts so the differing column can be found; Room refuses to
        // open a file that fails here.
        if (!_info.equals(_existing)) {
          return new RoomOpenHelper.ValidationResult(false, "blacklist.\n Expected:\n" + _info + "\n Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b1ac0e5d3f7a4c2e9d6b8a1f0c3e5d71", "b1ac0e5d3f7a4c2e9d6b8a1f0c3e5d71");
    // Opens the file named in config with this callback, through whichever SQLite helper factory
    // the builder chose.
    return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build());
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Only the blacklist table is observed; the two empty maps mean no shadow tables and no views.
    return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "blacklist");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // If the delete throws, endTransaction runs without the success flag and nothing is removed.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `blacklist`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public BlacklistDao BlacklistDao() {
    // The fast path skips the lock once the DAO exists; the second check inside the lock keeps two
    // threads from each building one.
    if (_blacklistDao != null) {
      return _blacklistDao;
    }
    synchronized (this) {
      if (_blacklistDao == null) {
        _blacklistDao = new BlacklistDao_Impl(this);
      }
      return _blacklistDao;
    }
  }
}
