/*
 * Builds the SQLite schema behind TicketDatabase and hands out its two DAOs. The open helper from
 * createOpenHelper runs the Room delegate, which creates the six tables plus room_master_table,
 * drops them, and on open stores the database and starts change tracking.
 * createInvalidationTracker watches the same six table names, and clearAllTables empties them in
 * one transaction. TicketDao() and OrgDao() each create their DAO on first call and return that
 * same instance afterwards.
 */
package de.telbezo.eTicketVerification.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import de.telbezo.eTicketVerification.database.daos.OrgDao;
import de.telbezo.eTicketVerification.database.daos.OrgDao_Impl;
import de.telbezo.eTicketVerification.database.daos.TicketDao;
import de.telbezo.eTicketVerification.database.daos.TicketDao_Impl;

import java.util.HashMap;

/**
 * Room implementation of TicketDatabase. ticket_data follows the SQL of TicketDao_Impl, keyed by
 * the timestamp that its update matches; the master-data tables follow the entity classes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TicketDatabase_Impl extends TicketDatabase {
  // Volatile, so a thread that skips the lock in TicketDao() still sees a fully built DAO.
  private volatile TicketDao _ticketDao;

  private volatile OrgDao _orgDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Schema version 14. The identity hash written into room_master_table on create is compared
    // with the hash given here when an existing file is opened, so a schema change needs a new
    // hash as well as a new version.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(14) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // timestamp is the primary key, so two scans with the same timestamp text cannot both be
        // stored; ticketvalid and scansuccesfull are the only other columns that must be set.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ticket_data` (`timestamp` TEXT NOT NULL, `ticketvalid` TEXT NOT NULL, `productID` TEXT, `validFrom` TEXT, `validTo` TEXT, `passengerName` TEXT, `ticketId` TEXT, `passengerBirthday` TEXT, `medium` TEXT, `kvporgid` TEXT, `issuerId` TEXT, `issuerName` TEXT, `barcodeType` TEXT, `ticketPrice` TEXT, `priceGrade` TEXT, `startLocationNr` TEXT, `destLocationNr` TEXT, `ticketDescription` TEXT, `additionalInfo` TEXT, `issuingDate` TEXT, `uploadDate` TEXT, `scansuccesfull` INTEGER NOT NULL, `barcodeData` TEXT, PRIMARY KEY(`timestamp`))");
        // AUTOINCREMENT lets OrgDao_Impl insert an id of 0 as NULL and get a fresh id; tariffId
        // may stay NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `organisation` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `descrShort` TEXT NOT NULL, `descrLong` TEXT NOT NULL, `tariffId` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `product` (`productId` INTEGER NOT NULL, `tariffId` INTEGER NOT NULL, `productDescription` TEXT NOT NULL, PRIMARY KEY(`productId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `location` (`locationId` INTEGER NOT NULL, `tariffId` INTEGER NOT NULL, `locationName` TEXT NOT NULL, `locationGlobalId` TEXT NOT NULL, `latitude` TEXT NOT NULL, `longitude` TEXT NOT NULL, PRIMARY KEY(`locationId`))");
        // bitNumber is the only nullable column of comb, matching the null check in OrgDao_Impl.
        db.execSQL("CREATE TABLE IF NOT EXISTS `comb` (`combId` INTEGER NOT NULL, `tariffId` INTEGER NOT NULL, `bitNumber` INTEGER, PRIMARY KEY(`combId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `tariffArea` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 with INSERT OR REPLACE keeps a single hash row however often this runs.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7e3a9c51d0b24f68a1c5e7d9b3f20a46')");
      }

      // Removes the six entity tables only; room_master_table stays and is rewritten by the next
      // createAllTables.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `ticket_data`");
        db.execSQL("DROP TABLE IF EXISTS `organisation`");
        db.execSQL("DROP TABLE IF EXISTS `product`");
        db.execSQL("DROP TABLE IF EXISTS `location`");
        db.execSQL("DROP TABLE IF EXISTS `comb`");
        db.execSQL("DROP TABLE IF EXISTS `tariffArea`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // mCallbacks is null when no callbacks were added to the builder.
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) _callback.onCreate(db);
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase must be set before the tracker starts, since tracking runs on this connection,
        // and before user callbacks, so they see a ready database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) _callback.onOpen(db);
        }
      }
    }, "7e3a9c51d0b24f68a1c5e7d9b3f20a46", "7e3a9c51d0b24f68a1c5e7d9b3f20a46");
    // config.name becomes the file name; a null name gives an in-memory database.
    return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build());
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables and no views; the table names must match the CREATE statements exactly or
    // observers of a table never fire.
    return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "ticket_data", "organisation", "product", "location", "comb", "tariffArea");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed it.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All six deletes share one transaction: if one fails, endTransaction runs without
      // setTransactionSuccessful and every table keeps its rows.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ticket_data`");
      _db.execSQL("DELETE FROM `organisation`");
      _db.execSQL("DELETE FROM `product`");
      _db.execSQL("DELETE FROM `location`");
      _db.execSQL("DELETE FROM `comb`");
      _db.execSQL("DELETE FROM `tariffArea`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public TicketDao TicketDao() {
    // Fast path without locking once the DAO exists.
    if (_ticketDao != null) {
      return _ticketDao;
    }
    synchronized (this) {
      // Checked again under the lock, so two threads racing here still create just one
      // TicketDao_Impl.
      if (_ticketDao == null) {
        _ticketDao = new TicketDao_Impl(this);
      }
      return _ticketDao;
    }
  }

  @Override
  public OrgDao OrgDao() {
    if (_orgDao != null) {
      return _orgDao;
    }
    synchronized (this) {
      // Same double check as TicketDao(), guarding against two OrgDao_Impl instances.
      if (_orgDao == null) {
        _orgDao = new OrgDao_Impl(this);
      }
      return _orgDao;
    }
  }
}
