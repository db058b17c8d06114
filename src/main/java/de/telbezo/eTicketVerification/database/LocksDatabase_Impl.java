/*
 * Builds the open helper for the locks database, with four tables, and hands out one shared
 * LocksDao. RoomOpenHelper drives the delegate: createAllTables on a new file, and onCreate and
 * onOpen to run registered callbacks. dropAllTables, clearAllTables and the invalidation tracker
 * each cover the same four tables. The identity hash passed to RoomOpenHelper is the one stored in
 * room_master_table.
 */
package de.telbezo.eTicketVerification.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import de.telbezo.eTicketVerification.database.daos.LocksDao;
import de.telbezo.eTicketVerification.database.daos.LocksDao_Impl;

import java.util.HashMap;

/**
 * Room implementation of LocksDatabase. The four tables follow the SQL of LocksDao_Impl, their
 * keys and nullability the entity classes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LocksDatabase_Impl extends LocksDatabase {
  // Volatile so the unlocked first check in LocksDao sees a DAO fully built by another thread.
  private volatile LocksDao _locksDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 14 is the schema version Room compares with the file's version to decide whether to create,
    // migrate or just open it.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(14) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Each lock table has a single-column primary key, so a second row with the same key
        // conflicts. locklistorgid holds nothing but its key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `locklistsam` (`samSperrkandidat` INTEGER NOT NULL, `samSequenznummer` INTEGER NOT NULL, PRIMARY KEY(`samSperrkandidat`))");
        // keyAkzeptanzEnde is stored as TEXT here and in locklistkeyasym.
        db.execSQL("CREATE TABLE IF NOT EXISTS `locklistkeysym` (`schluesselNummer` INTEGER NOT NULL, `schluesselVersion` INTEGER NOT NULL, `schluesselInhaber_ID` INTEGER NOT NULL, `keyAkzeptanzEnde` TEXT NOT NULL, PRIMARY KEY(`schluesselNummer`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `locklistkeyasym` (`sperrAntragssteller_ID` INTEGER NOT NULL, `signaturSchluessel` TEXT NOT NULL, `keyAkzeptanzEnde` TEXT NOT NULL, PRIMARY KEY(`sperrAntragssteller_ID`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `locklistorgid` (`orgSperrkandidat` INTEGER NOT NULL, PRIMARY KEY(`orgSperrkandidat`))");
        // Written on every create so later opens can compare the stored hash with the one given to
        // RoomOpenHelper.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '10c4d7e2a9b35f0186c2e4a7d9b1f3c5')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The order of the drops does not matter, since no table references another.
        db.execSQL("DROP TABLE IF EXISTS `locklistsam`");
        db.execSQL("DROP TABLE IF EXISTS `locklistkeysym`");
        db.execSQL("DROP TABLE IF EXISTS `locklistkeyasym`");
        db.execSQL("DROP TABLE IF EXISTS `locklistorgid`");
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
    }, "10c4d7e2a9b35f0186c2e4a7d9b1f3c5", "10c4d7e2a9b35f0186c2e4a7d9b1f3c5");
    // Opens the file named in config with this callback, through whichever SQLite helper factory
    // the builder chose.
    return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build());
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Lists every table, so observers of any of the four are told of changes; the empty maps mean
    // no shadow tables and no views.
    return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "locklistsam", "locklistkeysym", "locklistkeyasym", "locklistorgid");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes commit together; if one throws, endTransaction runs without the success
      // flag and none take effect.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `locklistsam`");
      _db.execSQL("DELETE FROM `locklistkeysym`");
      _db.execSQL("DELETE FROM `locklistkeyasym`");
      _db.execSQL("DELETE FROM `locklistorgid`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public LocksDao LocksDao() {
    // The fast path skips the lock once the DAO exists; the second check inside the lock keeps two
    // threads from each building one.
    if (_locksDao != null) {
      return _locksDao;
    }
    synchronized (this) {
      if (_locksDao == null) {
        _locksDao = new LocksDao_Impl(this);
      }
      return _locksDao;
    }
  }
}
