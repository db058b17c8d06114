/*
 * Stores and reads scanned ticket records in the `ticket_data` table of a Room SQLite database,
 * one row per TicketData across 23 columns. Writes go through two adapters built once in the
 * constructor: an insert that skips a row conflicting with a table constraint, and an update that
 * finds its row by `timestamp`. Each of the four read methods binds any arguments, runs a SELECT,
 * and rebuilds every cursor row into a TicketData with the same column-by-column decoding. Dates
 * pass through one shared RoomConverters instance as strings in both directions, the validity
 * level is stored as its constant name, and the success flag as 1 or 0.
 */
package de.telbezo.eTicketVerification.database.daos;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.telbezo.eTicketVerification.database.RoomConverters;
import de.telbezo.eTicketVerification.database.entities.TicketData;
import de.telbezo.eTicketVerification.parse.datatypes.ValidityLevel;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Implements TicketDao against one RoomDatabase. The column order is written out five times: in
 * the INSERT text, in the UPDATE text, in both bind methods and in the TicketData constructor call
 * at the end of each query loop. Adding, removing or reordering a column means changing every one
 * of these places together. Otherwise values land in the wrong column, or a read fails when
 * getColumnIndexOrThrow cannot find a name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TicketDao_Impl implements TicketDao {
  // The database that every statement runs against and whose transactions insert and update open
  // and close. The adapters receive the same instance, so writes and reads share one connection
  // setup.
  private final RoomDatabase __db;

  // Writes one TicketData with the INSERT OR IGNORE statement. It is created once in the
  // constructor and reused by every insert call, so its SQL text and binding logic are fixed for
  // the life of this object.
  private final EntityInsertionAdapter<TicketData> __insertionAdapterOfTicketData;

  // One converter object for the whole DAO, used by both adapters and all four queries.
  // Date-to-string on write and string-to-Date on read must be inverse for a row to read back as
  // written. Query arguments also pass through it, so stored values and bound arguments are
  // compared in the same text form.
  private final RoomConverters __roomConverters = new RoomConverters();

  // Runs the UPDATE OR ABORT statement for one TicketData. Its row is matched by the `timestamp`
  // column, not by any other field of the entity.
  private final EntityDeletionOrUpdateAdapter<TicketData> __updateAdapterOfTicketData;

  // Builds both write adapters once and keeps them for reuse. Nothing here touches the database
  // yet; the adapters only hold the SQL text and the rules for filling its placeholders when a
  // write runs.
  public TicketDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The anonymous subclass supplies the two pieces the Room base class needs: the SQL text and a
    // bind step that fills all 23 placeholders from one TicketData.
    this.__insertionAdapterOfTicketData = new EntityInsertionAdapter<TicketData>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR IGNORE makes SQLite drop a row that would break a UNIQUE or PRIMARY KEY
        // constraint, without raising an error. insert therefore returns normally even when
        // nothing was written. A caller cannot tell from this method whether a duplicate was
        // skipped, and the earlier row stays unchanged.
        return "INSERT OR IGNORE INTO `ticket_data` (`timestamp`,`ticketvalid`,`productID`,`validFrom`,`validTo`,`passengerName`,`ticketId`,`passengerBirthday`,`medium`,`kvporgid`,`issuerId`,`issuerName`,`barcodeType`,`ticketPrice`,`priceGrade`,`startLocationNr`,`destLocationNr`,`ticketDescription`,`additionalInfo`,`issuingDate`,`uploadDate`,`scansuccesfull`,`barcodeData`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 23 in the exact column order of the INSERT text. Nullable fields
      // are checked and sent as SQL NULL where absent. The validity level is required: a null
      // value fails inside the enum-to-string switch before the statement runs. The success flag
      // is a primitive boolean, so it is never null.
      @Override
      protected void bind(SupportSQLiteStatement stmt, TicketData value) {
        // The scan time goes first and is converted to its stored string form. If the converter
        // yields null the column gets NULL, but the readers below reject a NULL timestamp when
        // they load the row back.
        final String _tmp = __roomConverters.dateToTimestamp(value.getTimestamp());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        // No null check here; the validity level is bound by its constant name, e.g. DOUBLE_SCAN
        // is written as the text "DOUBLE_SCAN". Reading maps the text back through the reverse
        // switch, so the two switches must list the same names.
        stmt.bindString(2, __ValidityLevel_enumToString(value.getTicketvalid()));
        // Plain string columns follow one pattern: bindNull when the getter returns null,
        // otherwise bindString with the value unchanged. An empty string is stored as an empty
        // string, not as NULL.
        if (value.getProductID() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getProductID());
        }
        // Every Date column uses the same two steps: convert through RoomConverters, then bind
        // NULL if the result is null. The start and end of validity may be absent and read back as
        // null.
        final String _tmp_1 = __roomConverters.dateToTimestamp(value.getValidFrom());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        final String _tmp_2 = __roomConverters.dateToTimestamp(value.getValidTo());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_2);
        }
        if (value.getPassengerName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPassengerName());
        }
        if (value.getTicketId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTicketId());
        }
        // Birthday is a Date like the validity bounds and is stored in the same converted string
        // form, or NULL when absent.
        final String _tmp_3 = __roomConverters.dateToTimestamp(value.getPassengerBirthday());
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        if (value.getMedium() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMedium());
        }
        if (value.getKvporgid() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getKvporgid());
        }
        if (value.getIssuerId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getIssuerId());
        }
        if (value.getIssuerName() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getIssuerName());
        }
        if (value.getBarcodeType() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getBarcodeType());
        }
        if (value.getTicketPrice() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getTicketPrice());
        }
        if (value.getPriceGrade() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getPriceGrade());
        }
        if (value.getStartLocationNr() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getStartLocationNr());
        }
        if (value.getDestLocationNr() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getDestLocationNr());
        }
        if (value.getTicketDescription() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getTicketDescription());
        }
        if (value.getAdditionalInfo() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getAdditionalInfo());
        }
        // Issuing date and upload date follow the same conversion. The upload date matters to
        // getNonUploadedTickets, which selects exactly the rows where this column is NULL.
        final String _tmp_4 = __roomConverters.dateToTimestamp(value.getIssuingDate());
        if (_tmp_4 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, _tmp_4);
        }
        final String _tmp_5 = __roomConverters.dateToTimestamp(value.getUploadDate());
        if (_tmp_5 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp_5);
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The readers treat any
        // nonzero value as true.
        final int _tmp_6 = value.getScansuccesfull() ? 1 : 0;
        stmt.bindLong(22, _tmp_6);
        // The barcode data is the last column, placeholder 23. It matches the final entry in the
        // column list of the INSERT text.
        if (value.getBarcodeData() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getBarcodeData());
        }
      }
    };
    // Room's combined delete-or-update adapter, here given only an UPDATE statement. Its handle
    // call runs the statement once for the given entity.
    this.__updateAdapterOfTicketData = new EntityDeletionOrUpdateAdapter<TicketData>(__db) {
      @Override
      protected String createQuery() {
        // UPDATE OR ABORT stops the statement and throws if a constraint is violated, unlike the
        // ignoring insert. The WHERE clause matches on `timestamp`. If no row has that timestamp,
        // zero rows change and no error is raised. Every column is rewritten, so a field left null
        // in the passed object clears the stored value.
        return "UPDATE OR ABORT `ticket_data` SET `timestamp` = ?,`ticketvalid` = ?,`productID` = ?,`validFrom` = ?,`validTo` = ?,`passengerName` = ?,`ticketId` = ?,`passengerBirthday` = ?,`medium` = ?,`kvporgid` = ?,`issuerId` = ?,`issuerName` = ?,`barcodeType` = ?,`ticketPrice` = ?,`priceGrade` = ?,`startLocationNr` = ?,`destLocationNr` = ?,`ticketDescription` = ?,`additionalInfo` = ?,`issuingDate` = ?,`uploadDate` = ?,`scansuccesfull` = ?,`barcodeData` = ? WHERE `timestamp` = ?";
      }

      // Binds the same 23 values as the insert, in the same order, then a 24th value for the WHERE
      // clause. Placeholders 1 to 23 map to the SET list and 24 to the row match.
      @Override
      protected void bind(SupportSQLiteStatement stmt, TicketData value) {
        // Placeholder 1 sets `timestamp`, and placeholder 24 matches on it with the same source
        // value. Because both come from one getter, an update rewrites a row's timestamp with its
        // own value and cannot move a row to a new timestamp.
        final String _tmp = __roomConverters.dateToTimestamp(value.getTimestamp());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        // Same required enum mapping as the insert. A null validity level throws before the update
        // runs, and the transaction in update is rolled back.
        stmt.bindString(2, __ValidityLevel_enumToString(value.getTicketvalid()));
        if (value.getProductID() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getProductID());
        }
        final String _tmp_1 = __roomConverters.dateToTimestamp(value.getValidFrom());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        final String _tmp_2 = __roomConverters.dateToTimestamp(value.getValidTo());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_2);
        }
        if (value.getPassengerName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPassengerName());
        }
        if (value.getTicketId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTicketId());
        }
        final String _tmp_3 = __roomConverters.dateToTimestamp(value.getPassengerBirthday());
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        if (value.getMedium() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMedium());
        }
        if (value.getKvporgid() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getKvporgid());
        }
        if (value.getIssuerId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getIssuerId());
        }
        if (value.getIssuerName() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getIssuerName());
        }
        if (value.getBarcodeType() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getBarcodeType());
        }
        if (value.getTicketPrice() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getTicketPrice());
        }
        if (value.getPriceGrade() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getPriceGrade());
        }
        if (value.getStartLocationNr() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getStartLocationNr());
        }
        if (value.getDestLocationNr() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getDestLocationNr());
        }
        if (value.getTicketDescription() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getTicketDescription());
        }
        if (value.getAdditionalInfo() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getAdditionalInfo());
        }
        final String _tmp_4 = __roomConverters.dateToTimestamp(value.getIssuingDate());
        if (_tmp_4 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, _tmp_4);
        }
        final String _tmp_5 = __roomConverters.dateToTimestamp(value.getUploadDate());
        if (_tmp_5 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp_5);
        }
        // Same 1/0 encoding as the insert, so a row updated here reads back with the same flag it
        // was given.
        final int _tmp_6 = value.getScansuccesfull() ? 1 : 0;
        stmt.bindLong(22, _tmp_6);
        if (value.getBarcodeData() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getBarcodeData());
        }
        // The key is converted again rather than reusing the first result. For a timestamp of null
        // this binds NULL, and `timestamp = NULL` matches no row in SQL, so the update changes
        // nothing.
        final String _tmp_7 = __roomConverters.dateToTimestamp(value.getTimestamp());
        if (_tmp_7 == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, _tmp_7);
        }
      }
    };
  }

  // Writes one ticket inside its own transaction. A row that clashes with a table constraint is
  // skipped silently, as set by the INSERT OR IGNORE text.
  @Override
  public void insert(final TicketData ticket) {
    // Room checks here that the call is not running inside one of its coroutine-based
    // transactions. Blocking work there is rejected, because it could deadlock the connection held
    // by that transaction.
    __db.assertNotSuspendingTransaction();
    // The transaction wraps the single insert. The write is committed only if
    // setTransactionSuccessful is reached before endTransaction.
    __db.beginTransaction();
    try {
      // Binds the ticket through the adapter's bind method and executes the statement. An
      // exception here skips the success mark, so the transaction rolls back.
      __insertionAdapterOfTicketData.insert(ticket);
      // Marks the transaction for commit. It must come after the write and before endTransaction;
      // moving it earlier would commit even if a later step failed.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on every path through the finally block. It commits when marked successful and rolls
      // back otherwise, so a thrown exception cannot leave the transaction open.
      __db.endTransaction();
    }
  }

  // Rewrites all columns of the row whose timestamp equals the ticket's timestamp, inside its own
  // transaction. The ticket passed in should come from a read of this table, so the timestamp
  // matches exactly what is stored.
  @Override
  public void update(final TicketData ticket) {
    // Same check as in insert: this blocking call is refused inside a coroutine-based transaction
    // of this database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the 24 values and executes the update. The number of changed rows it returns
      // is discarded, so a ticket with no matching row gives no signal to the caller.
      __updateAdapterOfTicketData.handle(ticket);
      // Commit mark. A constraint failure from UPDATE OR ABORT throws before this line, and the
      // finally block then rolls back.
      __db.setTransactionSuccessful();
    } finally {
      // Closes the transaction on every path, committing or rolling back depending on whether the
      // success mark was set.
      __db.endTransaction();
    }
  }

  // Returns every stored scan of one ticket ID made strictly after a given moment, for example
  // earlier scans of the same ticket within a recent window. The result is an empty list, not
  // null, when no row matches.
  @Override
  public List<TicketData> getScansForTicketId(final String ticketId, final Date comparedate) {
    // Two conditions: an exact match on `ticketId` and a strict `>` on `timestamp`. A row scanned
    // exactly at comparedate is left out; getAllTicketsScannedFrom uses `>=` and would include it.
    // Both timestamp values are compared as stored text, so the order follows the converter's
    // string format.
    final String _sql = "SELECT * FROM ticket_data WHERE ticketId = ? and timestamp>?";
    // Takes a pooled statement sized for two arguments. It must be handed back with release once
    // the cursor is done, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Arguments are 1-based. The ticket ID fills the first `?`. A row whose stored ticketId is
    // NULL cannot match, since `= ?` is never true for NULL.
    _statement.bindString(_argIndex, ticketId);
    _argIndex = 2;
    // The cut-off date goes through the same converter used for the stored timestamps, so both
    // sides of `>` have the same string form. If the converter returns null, NULL is bound and
    // `timestamp > NULL` matches no row, giving an empty list.
    final String _tmp = __roomConverters.dateToTimestamp(comparedate);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    // Same coroutine-transaction check as the write methods; reads block too.
    __db.assertNotSuspendingTransaction();
    // Runs the query on the calling thread. The false argument tells Room not to copy the cursor
    // into memory first, and null means no cancellation signal, so the query cannot be stopped
    // once it starts.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, and reused for every row. If
      // a name is missing from the result, getColumnIndexOrThrow throws IllegalArgumentException
      // and no list is returned.
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfTicketvalid = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketvalid");
      final int _cursorIndexOfProductID = CursorUtil.getColumnIndexOrThrow(_cursor, "productID");
      final int _cursorIndexOfValidFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "validFrom");
      final int _cursorIndexOfValidTo = CursorUtil.getColumnIndexOrThrow(_cursor, "validTo");
      final int _cursorIndexOfPassengerName = CursorUtil.getColumnIndexOrThrow(_cursor, "passengerName");
      final int _cursorIndexOfTicketId = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketId");
      final int _cursorIndexOfPassengerBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "passengerBirthday");
      final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "medium");
      final int _cursorIndexOfKvporgid = CursorUtil.getColumnIndexOrThrow(_cursor, "kvporgid");
      final int _cursorIndexOfIssuerId = CursorUtil.getColumnIndexOrThrow(_cursor, "issuerId");
      final int _cursorIndexOfIssuerName = CursorUtil.getColumnIndexOrThrow(_cursor, "issuerName");
      final int _cursorIndexOfBarcodeType = CursorUtil.getColumnIndexOrThrow(_cursor, "barcodeType");
      final int _cursorIndexOfTicketPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketPrice");
      final int _cursorIndexOfPriceGrade = CursorUtil.getColumnIndexOrThrow(_cursor, "priceGrade");
      final int _cursorIndexOfStartLocationNr = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocationNr");
      final int _cursorIndexOfDestLocationNr = CursorUtil.getColumnIndexOrThrow(_cursor, "destLocationNr");
      final int _cursorIndexOfTicketDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketDescription");
      final int _cursorIndexOfAdditionalInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalInfo");
      final int _cursorIndexOfIssuingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "issuingDate");
      final int _cursorIndexOfUploadDate = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadDate");
      final int _cursorIndexOfScansuccesfull = CursorUtil.getColumnIndexOrThrow(_cursor, "scansuccesfull");
      final int _cursorIndexOfBarcodeData = CursorUtil.getColumnIndexOrThrow(_cursor, "barcodeData");
      // Pre-sizes the list to the cursor's row count. For zero rows the loop body never runs and
      // an empty list is returned.
      final List<TicketData> _result = new ArrayList<TicketData>(_cursor.getCount());
      // moveToNext starts before the first row and returns false after the last, so every row is
      // visited once in the order SQLite delivers it. The query has no ORDER BY, so that order is
      // not specified.
      while (_cursor.moveToNext()) {
        final TicketData _item;
        final Date _tmpTimestamp;
        final String _tmp_1;
        // Each nullable column is checked with isNull before getString. This keeps a stored NULL
        // as Java null instead of relying on what the cursor returns for a NULL cell.
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfTimestamp);
        }
        // Converts the stored text back to a Date. The TicketData constructor receives this as its
        // first argument, which this code requires to be non-null.
        _tmpTimestamp = __roomConverters.fromTimestamp(_tmp_1);
        // A NULL timestamp, or text the converter turns into null, aborts the whole read with
        // IllegalStateException. One bad row means the caller gets no list at all, not a partial
        // one.
        if (_tmpTimestamp == null) {
          throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
        }
        final ValidityLevel _tmpTicketvalid;
        // No isNull check for the validity level. A NULL cell would reach the String switch as
        // null and throw NullPointerException, and text that is not a known constant name throws
        // IllegalArgumentException from the switch default.
        _tmpTicketvalid = __ValidityLevel_stringToEnum(_cursor.getString(_cursorIndexOfTicketvalid));
        final String _tmpProductID;
        if (_cursor.isNull(_cursorIndexOfProductID)) {
          _tmpProductID = null;
        } else {
          _tmpProductID = _cursor.getString(_cursorIndexOfProductID);
        }
        final Date _tmpValidFrom;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfValidFrom)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfValidFrom);
        }
        // Unlike the scan timestamp, a null result for the validity start is allowed and passed on
        // to the entity as null. The same holds for the validity end, birthday, issuing date and
        // upload date.
        _tmpValidFrom = __roomConverters.fromTimestamp(_tmp_2);
        final Date _tmpValidTo;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfValidTo)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfValidTo);
        }
        _tmpValidTo = __roomConverters.fromTimestamp(_tmp_3);
        final String _tmpPassengerName;
        if (_cursor.isNull(_cursorIndexOfPassengerName)) {
          _tmpPassengerName = null;
        } else {
          _tmpPassengerName = _cursor.getString(_cursorIndexOfPassengerName);
        }
        final String _tmpTicketId;
        if (_cursor.isNull(_cursorIndexOfTicketId)) {
          _tmpTicketId = null;
        } else {
          _tmpTicketId = _cursor.getString(_cursorIndexOfTicketId);
        }
        final Date _tmpPassengerBirthday;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfPassengerBirthday)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfPassengerBirthday);
        }
        _tmpPassengerBirthday = __roomConverters.fromTimestamp(_tmp_4);
        final String _tmpMedium;
        if (_cursor.isNull(_cursorIndexOfMedium)) {
          _tmpMedium = null;
        } else {
          _tmpMedium = _cursor.getString(_cursorIndexOfMedium);
        }
        final String _tmpKvporgid;
        if (_cursor.isNull(_cursorIndexOfKvporgid)) {
          _tmpKvporgid = null;
        } else {
          _tmpKvporgid = _cursor.getString(_cursorIndexOfKvporgid);
        }
        final String _tmpIssuerId;
        if (_cursor.isNull(_cursorIndexOfIssuerId)) {
          _tmpIssuerId = null;
        } else {
          _tmpIssuerId = _cursor.getString(_cursorIndexOfIssuerId);
        }
        final String _tmpIssuerName;
        if (_cursor.isNull(_cursorIndexOfIssuerName)) {
          _tmpIssuerName = null;
        } else {
          _tmpIssuerName = _cursor.getString(_cursorIndexOfIssuerName);
        }
        final String _tmpBarcodeType;
        if (_cursor.isNull(_cursorIndexOfBarcodeType)) {
          _tmpBarcodeType = null;
        } else {
          _tmpBarcodeType = _cursor.getString(_cursorIndexOfBarcodeType);
        }
        final String _tmpTicketPrice;
        if (_cursor.isNull(_cursorIndexOfTicketPrice)) {
          _tmpTicketPrice = null;
        } else {
          _tmpTicketPrice = _cursor.getString(_cursorIndexOfTicketPrice);
        }
        final String _tmpPriceGrade;
        if (_cursor.isNull(_cursorIndexOfPriceGrade)) {
          _tmpPriceGrade = null;
        } else {
          _tmpPriceGrade = _cursor.getString(_cursorIndexOfPriceGrade);
        }
        final String _tmpStartLocationNr;
        if (_cursor.isNull(_cursorIndexOfStartLocationNr)) {
          _tmpStartLocationNr = null;
        } else {
          _tmpStartLocationNr = _cursor.getString(_cursorIndexOfStartLocationNr);
        }
        final String _tmpDestLocationNr;
        if (_cursor.isNull(_cursorIndexOfDestLocationNr)) {
          _tmpDestLocationNr = null;
        } else {
          _tmpDestLocationNr = _cursor.getString(_cursorIndexOfDestLocationNr);
        }
        final String _tmpTicketDescription;
        if (_cursor.isNull(_cursorIndexOfTicketDescription)) {
          _tmpTicketDescription = null;
        } else {
          _tmpTicketDescription = _cursor.getString(_cursorIndexOfTicketDescription);
        }
        final String _tmpAdditionalInfo;
        if (_cursor.isNull(_cursorIndexOfAdditionalInfo)) {
          _tmpAdditionalInfo = null;
        } else {
          _tmpAdditionalInfo = _cursor.getString(_cursorIndexOfAdditionalInfo);
        }
        final Date _tmpIssuingDate;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfIssuingDate)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfIssuingDate);
        }
        _tmpIssuingDate = __roomConverters.fromTimestamp(_tmp_5);
        final Date _tmpUploadDate;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfUploadDate)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfUploadDate);
        }
        _tmpUploadDate = __roomConverters.fromTimestamp(_tmp_6);
        final boolean _tmpScansuccesfull;
        final int _tmp_7;
        // Reads the success flag as an integer; the column is expected never to be NULL since
        // writes always bind 1 or 0.
        _tmp_7 = _cursor.getInt(_cursorIndexOfScansuccesfull);
        // Any nonzero value means true: 1 gives true, 0 gives false, and 2 would also give true.
        _tmpScansuccesfull = _tmp_7 != 0;
        final String _tmpBarcodeData;
        if (_cursor.isNull(_cursorIndexOfBarcodeData)) {
          _tmpBarcodeData = null;
        } else {
          _tmpBarcodeData = _cursor.getString(_cursorIndexOfBarcodeData);
        }
        // The constructor arguments follow the same column order as the INSERT. Swapping two
        // same-typed arguments here, such as two String columns, would compile but put values in
        // the wrong fields.
        _item = new TicketData(_tmpTimestamp,_tmpTicketvalid,_tmpProductID,_tmpValidFrom,_tmpValidTo,_tmpPassengerName,_tmpTicketId,_tmpPassengerBirthday,_tmpMedium,_tmpKvporgid,_tmpIssuerId,_tmpIssuerName,_tmpBarcodeType,_tmpTicketPrice,_tmpPriceGrade,_tmpStartLocationNr,_tmpDestLocationNr,_tmpTicketDescription,_tmpAdditionalInfo,_tmpIssuingDate,_tmpUploadDate,_tmpScansuccesfull,_tmpBarcodeData);
        _result.add(_item);
      }
      // Returned from inside the try, so the finally block still closes the cursor and releases
      // the statement before the caller gets the list.
      return _result;
    } finally {
      // Closing the cursor frees its window of row data. It runs even when decoding throws partway
      // through.
      _cursor.close();
      // Returns the pooled statement for reuse. It must come after the cursor is closed and must
      // not be used again after this call.
      _statement.release();
    }
  }

  // Loads every row of the table with no filter. The whole result is held in memory, so its size
  // grows with the number of stored scans.
  @Override
  public List<TicketData> getAllTickets() {
    // No WHERE clause and no ORDER BY, so all rows come back in whatever order SQLite returns
    // them.
    final String _sql = "SELECT * FROM ticket_data";
    // Pooled statement with zero arguments; nothing is bound before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Same blocking read as the other queries: no cursor copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfTicketvalid = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketvalid");
      final int _cursorIndexOfProductID = CursorUtil.getColumnIndexOrThrow(_cursor, "productID");
      final int _cursorIndexOfValidFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "validFrom");
      final int _cursorIndexOfValidTo = CursorUtil.getColumnIndexOrThrow(_cursor, "validTo");
      final int _cursorIndexOfPassengerName = CursorUtil.getColumnIndexOrThrow(_cursor, "passengerName");
      final int _cursorIndexOfTicketId = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketId");
      final int _cursorIndexOfPassengerBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "passengerBirthday");
      final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "medium");
      final int _cursorIndexOfKvporgid = CursorUtil.getColumnIndexOrThrow(_cursor, "kvporgid");
      final int _cursorIndexOfIssuerId = CursorUtil.getColumnIndexOrThrow(_cursor, "issuerId");
      final int _cursorIndexOfIssuerName = CursorUtil.getColumnIndexOrThrow(_cursor, "issuerName");
      final int _cursorIndexOfBarcodeType = CursorUtil.getColumnIndexOrThrow(_cursor, "barcodeType");
      final int _cursorIndexOfTicketPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketPrice");
      final int _cursorIndexOfPriceGrade = CursorUtil.getColumnIndexOrThrow(_cursor, "priceGrade");
      final int _cursorIndexOfStartLocationNr = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocationNr");
      final int _cursorIndexOfDestLocationNr = CursorUtil.getColumnIndexOrThrow(_cursor, "destLocationNr");
      final int _cursorIndexOfTicketDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketDescription");
      final int _cursorIndexOfAdditionalInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalInfo");
      final int _cursorIndexOfIssuingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "issuingDate");
      final int _cursorIndexOfUploadDate = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadDate");
      final int _cursorIndexOfScansuccesfull = CursorUtil.getColumnIndexOrThrow(_cursor, "scansuccesfull");
      final int _cursorIndexOfBarcodeData = CursorUtil.getColumnIndexOrThrow(_cursor, "barcodeData");
      // Empty table gives an empty list, since getCount is 0 and the loop does not run.
      final List<TicketData> _result = new ArrayList<TicketData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TicketData _item;
        final Date _tmpTimestamp;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTimestamp);
        }
        // The timestamp decoding is the same as in the other readers: read as text, convert to a
        // Date, and fail the whole call if the result is null.
        _tmpTimestamp = __roomConverters.fromTimestamp(_tmp);
        if (_tmpTimestamp == null) {
          throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
        }
        final ValidityLevel _tmpTicketvalid;
        // The validity level is required here as well: NULL or an unlisted name stops the read
        // with an exception.
        _tmpTicketvalid = __ValidityLevel_stringToEnum(_cursor.getString(_cursorIndexOfTicketvalid));
        final String _tmpProductID;
        if (_cursor.isNull(_cursorIndexOfProductID)) {
          _tmpProductID = null;
        } else {
          _tmpProductID = _cursor.getString(_cursorIndexOfProductID);
        }
        final Date _tmpValidFrom;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfValidFrom)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfValidFrom);
        }
        _tmpValidFrom = __roomConverters.fromTimestamp(_tmp_1);
        final Date _tmpValidTo;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfValidTo)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfValidTo);
        }
        _tmpValidTo = __roomConverters.fromTimestamp(_tmp_2);
        final String _tmpPassengerName;
        if (_cursor.isNull(_cursorIndexOfPassengerName)) {
          _tmpPassengerName = null;
        } else {
          _tmpPassengerName = _cursor.getString(_cursorIndexOfPassengerName);
        }
        final String _tmpTicketId;
        if (_cursor.isNull(_cursorIndexOfTicketId)) {
          _tmpTicketId = null;
        } else {
          _tmpTicketId = _cursor.getString(_cursorIndexOfTicketId);
        }
        final Date _tmpPassengerBirthday;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPassengerBirthday)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPassengerBirthday);
        }
        _tmpPassengerBirthday = __roomConverters.fromTimestamp(_tmp_3);
        final String _tmpMedium;
        if (_cursor.isNull(_cursorIndexOfMedium)) {
          _tmpMedium = null;
        } else {
          _tmpMedium = _cursor.getString(_cursorIndexOfMedium);
        }
        final String _tmpKvporgid;
        if (_cursor.isNull(_cursorIndexOfKvporgid)) {
          _tmpKvporgid = null;
        } else {
          _tmpKvporgid = _cursor.getString(_cursorIndexOfKvporgid);
        }
        final String _tmpIssuerId;
        if (_cursor.isNull(_cursorIndexOfIssuerId)) {
          _tmpIssuerId = null;
        } else {
          _tmpIssuerId = _cursor.getString(_cursorIndexOfIssuerId);
        }
        final String _tmpIssuerName;
        if (_cursor.isNull(_cursorIndexOfIssuerName)) {
          _tmpIssuerName = null;
        } else {
          _tmpIssuerName = _cursor.getString(_cursorIndexOfIssuerName);
        }
        final String _tmpBarcodeType;
        if (_cursor.isNull(_cursorIndexOfBarcodeType)) {
          _tmpBarcodeType = null;
        } else {
          _tmpBarcodeType = _cursor.getString(_cursorIndexOfBarcodeType);
        }
        final String _tmpTicketPrice;
        if (_cursor.isNull(_cursorIndexOfTicketPrice)) {
          _tmpTicketPrice = null;
        } else {
          _tmpTicketPrice = _cursor.getString(_cursorIndexOfTicketPrice);
        }
        final String _tmpPriceGrade;
        if (_cursor.isNull(_cursorIndexOfPriceGrade)) {
          _tmpPriceGrade = null;
        } else {
          _tmpPriceGrade = _cursor.getString(_cursorIndexOfPriceGrade);
        }
        final String _tmpStartLocationNr;
        if (_cursor.isNull(_cursorIndexOfStartLocationNr)) {
          _tmpStartLocationNr = null;
        } else {
          _tmpStartLocationNr = _cursor.getString(_cursorIndexOfStartLocationNr);
        }
        final String _tmpDestLocationNr;
        if (_cursor.isNull(_cursorIndexOfDestLocationNr)) {
          _tmpDestLocationNr = null;
        } else {
          _tmpDestLocationNr = _cursor.getString(_cursorIndexOfDestLocationNr);
        }
        final String _tmpTicketDescription;
        if (_cursor.isNull(_cursorIndexOfTicketDescription)) {
          _tmpTicketDescription = null;
        } else {
          _tmpTicketDescription = _cursor.getString(_cursorIndexOfTicketDescription);
        }
        final String _tmpAdditionalInfo;
        if (_cursor.isNull(_cursorIndexOfAdditionalInfo)) {
          _tmpAdditionalInfo = null;
        } else {
          _tmpAdditionalInfo = _cursor.getString(_cursorIndexOfAdditionalInfo);
        }
        final Date _tmpIssuingDate;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfIssuingDate)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfIssuingDate);
        }
        _tmpIssuingDate = __roomConverters.fromTimestamp(_tmp_4);
        final Date _tmpUploadDate;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfUploadDate)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfUploadDate);
        }
        _tmpUploadDate = __roomConverters.fromTimestamp(_tmp_5);
        final boolean _tmpScansuccesfull;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfScansuccesfull);
        // Nonzero means a successful scan, matching the 1/0 written by both adapters.
        _tmpScansuccesfull = _tmp_6 != 0;
        final String _tmpBarcodeData;
        if (_cursor.isNull(_cursorIndexOfBarcodeData)) {
          _tmpBarcodeData = null;
        } else {
          _tmpBarcodeData = _cursor.getString(_cursorIndexOfBarcodeData);
        }
        // Same constructor order as in the other readers. A change to TicketData's constructor
        // must be made in all four reading loops.
        _item = new TicketData(_tmpTimestamp,_tmpTicketvalid,_tmpProductID,_tmpValidFrom,_tmpValidTo,_tmpPassengerName,_tmpTicketId,_tmpPassengerBirthday,_tmpMedium,_tmpKvporgid,_tmpIssuerId,_tmpIssuerName,_tmpBarcodeType,_tmpTicketPrice,_tmpPriceGrade,_tmpStartLocationNr,_tmpDestLocationNr,_tmpTicketDescription,_tmpAdditionalInfo,_tmpIssuingDate,_tmpUploadDate,_tmpScansuccesfull,_tmpBarcodeData);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The finally block frees the cursor and the pooled statement whether the loop finished or
      // threw.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns all rows scanned at or after a given moment. Unlike getScansForTicketId, the cut-off
  // here is a LocalDateTime and it passes through a different converter method, toDateString,
  // rather than dateToTimestamp.
  @Override
  public List<TicketData> getAllTicketsScannedFrom(final LocalDateTime comparedate) {
    // `>=` includes a row whose stored timestamp text equals the bound text exactly. The
    // comparison is between strings, so it only follows time order if toDateString produces text
    // in the same format and order as dateToTimestamp.
    final String _sql = "SELECT * FROM ticket_data WHERE timestamp>=?";
    // One argument slot for the cut-off.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null result from the converter, for instance for a null cut-off, binds NULL, and
    // `timestamp >= NULL` is never true, so the list comes back empty.
    final String _tmp = __roomConverters.toDateString(comparedate);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the filtered read on the calling thread with the same options as the other queries.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfTicketvalid = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketvalid");
      final int _cursorIndexOfProductID = CursorUtil.getColumnIndexOrThrow(_cursor, "productID");
      final int _cursorIndexOfValidFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "validFrom");
      final int _cursorIndexOfValidTo = CursorUtil.getColumnIndexOrThrow(_cursor, "validTo");
      final int _cursorIndexOfPassengerName = CursorUtil.getColumnIndexOrThrow(_cursor, "passengerName");
      final int _cursorIndexOfTicketId = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketId");
      final int _cursorIndexOfPassengerBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "passengerBirthday");
      final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "medium");
      final int _cursorIndexOfKvporgid = CursorUtil.getColumnIndexOrThrow(_cursor, "kvporgid");
      final int _cursorIndexOfIssuerId = CursorUtil.getColumnIndexOrThrow(_cursor, "issuerId");
      final int _cursorIndexOfIssuerName = CursorUtil.getColumnIndexOrThrow(_cursor, "issuerName");
      final int _cursorIndexOfBarcodeType = CursorUtil.getColumnIndexOrThrow(_cursor, "barcodeType");
      final int _cursorIndexOfTicketPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketPrice");
      final int _cursorIndexOfPriceGrade = CursorUtil.getColumnIndexOrThrow(_cursor, "priceGrade");
      final int _cursorIndexOfStartLocationNr = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocationNr");
      final int _cursorIndexOfDestLocationNr = CursorUtil.getColumnIndexOrThrow(_cursor, "destLocationNr");
      final int _cursorIndexOfTicketDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketDescription");
      final int _cursorIndexOfAdditionalInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalInfo");
      final int _cursorIndexOfIssuingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "issuingDate");
      final int _cursorIndexOfUploadDate = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadDate");
      final int _cursorIndexOfScansuccesfull = CursorUtil.getColumnIndexOrThrow(_cursor, "scansuccesfull");
      final int _cursorIndexOfBarcodeData = CursorUtil.getColumnIndexOrThrow(_cursor, "barcodeData");
      // The list is sized to the filtered row count, which is zero when no scan is recent enough.
      final List<TicketData> _result = new ArrayList<TicketData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TicketData _item;
        final Date _tmpTimestamp;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfTimestamp);
        }
        // Even though the filter ran on the stored text, each matching row is still converted back
        // to a Date and rejected if that gives null.
        _tmpTimestamp = __roomConverters.fromTimestamp(_tmp_1);
        if (_tmpTimestamp == null) {
          throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
        }
        final ValidityLevel _tmpTicketvalid;
        // Required enum text; an unknown name stops the read, as in the other readers.
        _tmpTicketvalid = __ValidityLevel_stringToEnum(_cursor.getString(_cursorIndexOfTicketvalid));
        final String _tmpProductID;
        if (_cursor.isNull(_cursorIndexOfProductID)) {
          _tmpProductID = null;
        } else {
          _tmpProductID = _cursor.getString(_cursorIndexOfProductID);
        }
        final Date _tmpValidFrom;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfValidFrom)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfValidFrom);
        }
        _tmpValidFrom = __roomConverters.fromTimestamp(_tmp_2);
        final Date _tmpValidTo;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfValidTo)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfValidTo);
        }
        _tmpValidTo = __roomConverters.fromTimestamp(_tmp_3);
        final String _tmpPassengerName;
        if (_cursor.isNull(_cursorIndexOfPassengerName)) {
          _tmpPassengerName = null;
        } else {
          _tmpPassengerName = _cursor.getString(_cursorIndexOfPassengerName);
        }
        final String _tmpTicketId;
        if (_cursor.isNull(_cursorIndexOfTicketId)) {
          _tmpTicketId = null;
        } else {
          _tmpTicketId = _cursor.getString(_cursorIndexOfTicketId);
        }
        final Date _tmpPassengerBirthday;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfPassengerBirthday)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfPassengerBirthday);
        }
        _tmpPassengerBirthday = __roomConverters.fromTimestamp(_tmp_4);
        final String _tmpMedium;
        if (_cursor.isNull(_cursorIndexOfMedium)) {
          _tmpMedium = null;
        } else {
          _tmpMedium = _cursor.getString(_cursorIndexOfMedium);
        }
        final String _tmpKvporgid;
        if (_cursor.isNull(_cursorIndexOfKvporgid)) {
          _tmpKvporgid = null;
        } else {
          _tmpKvporgid = _cursor.getString(_cursorIndexOfKvporgid);
        }
        final String _tmpIssuerId;
        if (_cursor.isNull(_cursorIndexOfIssuerId)) {
          _tmpIssuerId = null;
        } else {
          _tmpIssuerId = _cursor.getString(_cursorIndexOfIssuerId);
        }
        final String _tmpIssuerName;
        if (_cursor.isNull(_cursorIndexOfIssuerName)) {
          _tmpIssuerName = null;
        } else {
          _tmpIssuerName = _cursor.getString(_cursorIndexOfIssuerName);
        }
        final String _tmpBarcodeType;
        if (_cursor.isNull(_cursorIndexOfBarcodeType)) {
          _tmpBarcodeType = null;
        } else {
          _tmpBarcodeType = _cursor.getString(_cursorIndexOfBarcodeType);
        }
        final String _tmpTicketPrice;
        if (_cursor.isNull(_cursorIndexOfTicketPrice)) {
          _tmpTicketPrice = null;
        } else {
          _tmpTicketPrice = _cursor.getString(_cursorIndexOfTicketPrice);
        }
        final String _tmpPriceGrade;
        if (_cursor.isNull(_cursorIndexOfPriceGrade)) {
          _tmpPriceGrade = null;
        } else {
          _tmpPriceGrade = _cursor.getString(_cursorIndexOfPriceGrade);
        }
        final String _tmpStartLocationNr;
        if (_cursor.isNull(_cursorIndexOfStartLocationNr)) {
          _tmpStartLocationNr = null;
        } else {
          _tmpStartLocationNr = _cursor.getString(_cursorIndexOfStartLocationNr);
        }
        final String _tmpDestLocationNr;
        if (_cursor.isNull(_cursorIndexOfDestLocationNr)) {
          _tmpDestLocationNr = null;
        } else {
          _tmpDestLocationNr = _cursor.getString(_cursorIndexOfDestLocationNr);
        }
        final String _tmpTicketDescription;
        if (_cursor.isNull(_cursorIndexOfTicketDescription)) {
          _tmpTicketDescription = null;
        } else {
          _tmpTicketDescription = _cursor.getString(_cursorIndexOfTicketDescription);
        }
        final String _tmpAdditionalInfo;
        if (_cursor.isNull(_cursorIndexOfAdditionalInfo)) {
          _tmpAdditionalInfo = null;
        } else {
          _tmpAdditionalInfo = _cursor.getString(_cursorIndexOfAdditionalInfo);
        }
        final Date _tmpIssuingDate;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfIssuingDate)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfIssuingDate);
        }
        _tmpIssuingDate = __roomConverters.fromTimestamp(_tmp_5);
        final Date _tmpUploadDate;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfUploadDate)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfUploadDate);
        }
        // The upload date is optional and stays null for rows that have not been marked as
        // uploaded.
        _tmpUploadDate = __roomConverters.fromTimestamp(_tmp_6);
        final boolean _tmpScansuccesfull;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfScansuccesfull);
        // Nonzero means true, as in every reader.
        _tmpScansuccesfull = _tmp_7 != 0;
        final String _tmpBarcodeData;
        if (_cursor.isNull(_cursorIndexOfBarcodeData)) {
          _tmpBarcodeData = null;
        } else {
          _tmpBarcodeData = _cursor.getString(_cursorIndexOfBarcodeData);
        }
        // Builds the entity in the fixed column order shared with the INSERT statement.
        _item = new TicketData(_tmpTimestamp,_tmpTicketvalid,_tmpProductID,_tmpValidFrom,_tmpValidTo,_tmpPassengerName,_tmpTicketId,_tmpPassengerBirthday,_tmpMedium,_tmpKvporgid,_tmpIssuerId,_tmpIssuerName,_tmpBarcodeType,_tmpTicketPrice,_tmpPriceGrade,_tmpStartLocationNr,_tmpDestLocationNr,_tmpTicketDescription,_tmpAdditionalInfo,_tmpIssuingDate,_tmpUploadDate,_tmpScansuccesfull,_tmpBarcodeData);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cleanup order is cursor first, then statement release, as in every reader.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the rows that still have no upload date. Once an update gives a row a non-null upload
  // date, that row no longer appears in this list.
  @Override
  public List<TicketData> getNonUploadedTickets() {
    // `IS NULL` is required here; `uploadDate = NULL` would match no rows, because comparing with
    // NULL in SQL is never true.
    final String _sql = "SELECT * FROM ticket_data WHERE uploadDate IS NULL";
    // No arguments to bind, so the pooled statement is acquired with zero slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Same read call as the others: the cursor is used directly, with no copy and no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfTicketvalid = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketvalid");
      final int _cursorIndexOfProductID = CursorUtil.getColumnIndexOrThrow(_cursor, "productID");
      final int _cursorIndexOfValidFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "validFrom");
      final int _cursorIndexOfValidTo = CursorUtil.getColumnIndexOrThrow(_cursor, "validTo");
      final int _cursorIndexOfPassengerName = CursorUtil.getColumnIndexOrThrow(_cursor, "passengerName");
      final int _cursorIndexOfTicketId = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketId");
      final int _cursorIndexOfPassengerBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "passengerBirthday");
      final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "medium");
      final int _cursorIndexOfKvporgid = CursorUtil.getColumnIndexOrThrow(_cursor, "kvporgid");
      final int _cursorIndexOfIssuerId = CursorUtil.getColumnIndexOrThrow(_cursor, "issuerId");
      final int _cursorIndexOfIssuerName = CursorUtil.getColumnIndexOrThrow(_cursor, "issuerName");
      final int _cursorIndexOfBarcodeType = CursorUtil.getColumnIndexOrThrow(_cursor, "barcodeType");
      final int _cursorIndexOfTicketPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketPrice");
      final int _cursorIndexOfPriceGrade = CursorUtil.getColumnIndexOrThrow(_cursor, "priceGrade");
      final int _cursorIndexOfStartLocationNr = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocationNr");
      final int _cursorIndexOfDestLocationNr = CursorUtil.getColumnIndexOrThrow(_cursor, "destLocationNr");
      final int _cursorIndexOfTicketDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketDescription");
      final int _cursorIndexOfAdditionalInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalInfo");
      final int _cursorIndexOfIssuingDate = CursorUtil.getColumnIndexOrThrow(_cursor, "issuingDate");
      final int _cursorIndexOfUploadDate = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadDate");
      final int _cursorIndexOfScansuccesfull = CursorUtil.getColumnIndexOrThrow(_cursor, "scansuccesfull");
      final int _cursorIndexOfBarcodeData = CursorUtil.getColumnIndexOrThrow(_cursor, "barcodeData");
      // An empty list means every stored row has an upload date, or the table is empty.
      final List<TicketData> _result = new ArrayList<TicketData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TicketData _item;
        final Date _tmpTimestamp;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTimestamp);
        }
        _tmpTimestamp = __roomConverters.fromTimestamp(_tmp);
        // A row without a usable timestamp fails the whole call even here, so one bad row stops
        // every pending row from being returned.
        if (_tmpTimestamp == null) {
          throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
        }
        final ValidityLevel _tmpTicketvalid;
        // The enum text must be one of the names listed in the reverse switch, or the read throws.
        _tmpTicketvalid = __ValidityLevel_stringToEnum(_cursor.getString(_cursorIndexOfTicketvalid));
        final String _tmpProductID;
        if (_cursor.isNull(_cursorIndexOfProductID)) {
          _tmpProductID = null;
        } else {
          _tmpProductID = _cursor.getString(_cursorIndexOfProductID);
        }
        final Date _tmpValidFrom;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfValidFrom)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfValidFrom);
        }
        _tmpValidFrom = __roomConverters.fromTimestamp(_tmp_1);
        final Date _tmpValidTo;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfValidTo)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfValidTo);
        }
        _tmpValidTo = __roomConverters.fromTimestamp(_tmp_2);
        final String _tmpPassengerName;
        if (_cursor.isNull(_cursorIndexOfPassengerName)) {
          _tmpPassengerName = null;
        } else {
          _tmpPassengerName = _cursor.getString(_cursorIndexOfPassengerName);
        }
        final String _tmpTicketId;
        if (_cursor.isNull(_cursorIndexOfTicketId)) {
          _tmpTicketId = null;
        } else {
          _tmpTicketId = _cursor.getString(_cursorIndexOfTicketId);
        }
        final Date _tmpPassengerBirthday;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfPassengerBirthday)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfPassengerBirthday);
        }
        _tmpPassengerBirthday = __roomConverters.fromTimestamp(_tmp_3);
        final String _tmpMedium;
        if (_cursor.isNull(_cursorIndexOfMedium)) {
          _tmpMedium = null;
        } else {
          _tmpMedium = _cursor.getString(_cursorIndexOfMedium);
        }
        final String _tmpKvporgid;
        if (_cursor.isNull(_cursorIndexOfKvporgid)) {
          _tmpKvporgid = null;
        } else {
          _tmpKvporgid = _cursor.getString(_cursorIndexOfKvporgid);
        }
        final String _tmpIssuerId;
        if (_cursor.isNull(_cursorIndexOfIssuerId)) {
          _tmpIssuerId = null;
        } else {
          _tmpIssuerId = _cursor.getString(_cursorIndexOfIssuerId);
        }
        final String _tmpIssuerName;
        if (_cursor.isNull(_cursorIndexOfIssuerName)) {
          _tmpIssuerName = null;
        } else {
          _tmpIssuerName = _cursor.getString(_cursorIndexOfIssuerName);
        }
        final String _tmpBarcodeType;
        if (_cursor.isNull(_cursorIndexOfBarcodeType)) {
          _tmpBarcodeType = null;
        } else {
          _tmpBarcodeType = _cursor.getString(_cursorIndexOfBarcodeType);
        }
        final String _tmpTicketPrice;
        if (_cursor.isNull(_cursorIndexOfTicketPrice)) {
          _tmpTicketPrice = null;
        } else {
          _tmpTicketPrice = _cursor.getString(_cursorIndexOfTicketPrice);
        }
        final String _tmpPriceGrade;
        if (_cursor.isNull(_cursorIndexOfPriceGrade)) {
          _tmpPriceGrade = null;
        } else {
          _tmpPriceGrade = _cursor.getString(_cursorIndexOfPriceGrade);
        }
        final String _tmpStartLocationNr;
        if (_cursor.isNull(_cursorIndexOfStartLocationNr)) {
          _tmpStartLocationNr = null;
        } else {
          _tmpStartLocationNr = _cursor.getString(_cursorIndexOfStartLocationNr);
        }
        final String _tmpDestLocationNr;
        if (_cursor.isNull(_cursorIndexOfDestLocationNr)) {
          _tmpDestLocationNr = null;
        } else {
          _tmpDestLocationNr = _cursor.getString(_cursorIndexOfDestLocationNr);
        }
        final String _tmpTicketDescription;
        if (_cursor.isNull(_cursorIndexOfTicketDescription)) {
          _tmpTicketDescription = null;
        } else {
          _tmpTicketDescription = _cursor.getString(_cursorIndexOfTicketDescription);
        }
        final String _tmpAdditionalInfo;
        if (_cursor.isNull(_cursorIndexOfAdditionalInfo)) {
          _tmpAdditionalInfo = null;
        } else {
          _tmpAdditionalInfo = _cursor.getString(_cursorIndexOfAdditionalInfo);
        }
        final Date _tmpIssuingDate;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfIssuingDate)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfIssuingDate);
        }
        _tmpIssuingDate = __roomConverters.fromTimestamp(_tmp_4);
        final Date _tmpUploadDate;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfUploadDate)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfUploadDate);
        }
        // For rows chosen by this query the cell is NULL, so the converter receives null. The
        // entity gets whatever fromTimestamp returns for null.
        _tmpUploadDate = __roomConverters.fromTimestamp(_tmp_5);
        final boolean _tmpScansuccesfull;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfScansuccesfull);
        // Any nonzero stored value is read as true.
        _tmpScansuccesfull = _tmp_6 != 0;
        final String _tmpBarcodeData;
        if (_cursor.isNull(_cursorIndexOfBarcodeData)) {
          _tmpBarcodeData = null;
        } else {
          _tmpBarcodeData = _cursor.getString(_cursorIndexOfBarcodeData);
        }
        // Rebuilds each pending row into a TicketData with the same column order as every other
        // reader.
        _item = new TicketData(_tmpTimestamp,_tmpTicketvalid,_tmpProductID,_tmpValidFrom,_tmpValidTo,_tmpPassengerName,_tmpTicketId,_tmpPassengerBirthday,_tmpMedium,_tmpKvporgid,_tmpIssuerId,_tmpIssuerName,_tmpBarcodeType,_tmpTicketPrice,_tmpPriceGrade,_tmpStartLocationNr,_tmpDestLocationNr,_tmpTicketDescription,_tmpAdditionalInfo,_tmpIssuingDate,_tmpUploadDate,_tmpScansuccesfull,_tmpBarcodeData);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and pooled statement are released in the finally block, whatever happens in the
      // loop.
      _cursor.close();
      _statement.release();
    }
  }

  // Maps each ValidityLevel constant to the text stored in the `ticketvalid` column, using exactly
  // the constant's name. Stored rows depend on these strings, so renaming a constant without
  // adjusting both switches leaves older rows that the reader rejects.
  private String __ValidityLevel_enumToString(final ValidityLevel _value) {
    // A null argument makes the enum switch throw NullPointerException, so a TicketData without a
    // validity level cannot be inserted or updated.
    switch (_value) {
      case VALID: return "VALID";
      case INVALID: return "INVALID";
      case NO_GERMAN_TICKET: return "NO_GERMAN_TICKET";
      case NOT_VALID_YET: return "NOT_VALID_YET";
      case NOT_VALID_ANYMORE: return "NOT_VALID_ANYMORE";
      case NO_VALID_DATE_FOUND: return "NO_VALID_DATE_FOUND";
      case BLACKLISTED: return "BLACKLISTED";
      case BLACKLISTED_APPLICATION: return "BLACKLISTED_APPLICATION";
      case TEST_TICKET: return "TEST_TICKET";
      case DOUBLE_SCAN: return "DOUBLE_SCAN";
      case BARCODE_INVALID: return "BARCODE_INVALID";
      case ERROR: return "ERROR";
      case CHIPCARDATBARCODESCANNER: return "CHIPCARDATBARCODESCANNER";
      case MOTICSERROR: return "MOTICSERROR";
      case PASSENGERNAMEMISSING: return "PASSENGERNAMEMISSING";
      // Reached only if ValidityLevel gains a constant that is not listed above; the write then
      // fails with IllegalArgumentException instead of storing an unknown value.
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Reverse of the method above, turning stored text back into a constant. It must list the same
  // names; a name present in only one switch can be written but not read back, or the other way
  // round.
  private ValidityLevel __ValidityLevel_stringToEnum(final String _value) {
    // Switching on a String compares by equals and is case-sensitive, so "valid" does not match
    // "VALID". A null argument throws NullPointerException before any case is checked.
    switch (_value) {
      case "VALID": return ValidityLevel.VALID;
      case "INVALID": return ValidityLevel.INVALID;
      case "NO_GERMAN_TICKET": return ValidityLevel.NO_GERMAN_TICKET;
      case "NOT_VALID_YET": return ValidityLevel.NOT_VALID_YET;
      case "NOT_VALID_ANYMORE": return ValidityLevel.NOT_VALID_ANYMORE;
      case "NO_VALID_DATE_FOUND": return ValidityLevel.NO_VALID_DATE_FOUND;
      case "BLACKLISTED": return ValidityLevel.BLACKLISTED;
      case "BLACKLISTED_APPLICATION": return ValidityLevel.BLACKLISTED_APPLICATION;
      case "TEST_TICKET": return ValidityLevel.TEST_TICKET;
      case "DOUBLE_SCAN": return ValidityLevel.DOUBLE_SCAN;
      case "BARCODE_INVALID": return ValidityLevel.BARCODE_INVALID;
      case "ERROR": return ValidityLevel.ERROR;
      case "CHIPCARDATBARCODESCANNER": return ValidityLevel.CHIPCARDATBARCODESCANNER;
      case "MOTICSERROR": return ValidityLevel.MOTICSERROR;
      case "PASSENGERNAMEMISSING": return ValidityLevel.PASSENGERNAMEMISSING;
      // Any text not listed above, for example a name written by a different set of constants,
      // throws IllegalArgumentException, which aborts the whole query that was decoding the row.
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }

  // Room asks this method for the converter classes that must be supplied from outside when the
  // database is built. The list is empty because this class creates its RoomConverters itself with
  // a no-argument constructor.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
