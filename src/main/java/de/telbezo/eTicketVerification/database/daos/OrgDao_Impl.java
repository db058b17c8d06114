/*
 * Writes, clears and looks up the master data for organisations, products, locations, combs and
 * tariff areas. Each insert method hands its list to insertAll with a prepared insertion adapter
 * and each delete method runs one DELETE through deleteAll; both wrap the work in a transaction on
 * the shared RoomDatabase. The name and tariff lookups go through queryString, which binds integer
 * arguments, reads the first column of the first row and releases the query. Because every insert
 * uses OR ABORT on a primary key, a table must be emptied with its delete method before the same
 * ids are loaded again.
 */
package de.telbezo.eTicketVerification.database.daos;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.telbezo.eTicketVerification.database.entities.Comb;
import de.telbezo.eTicketVerification.database.entities.Location;
import de.telbezo.eTicketVerification.database.entities.Organisation;
import de.telbezo.eTicketVerification.database.entities.Product;
import de.telbezo.eTicketVerification.database.entities.TariffArea;

import java.util.Collections;
import java.util.List;

/**
 * Data access for the master-data tables that OrgDataDownloadHandler fills: organisation, product,
 * location, comb and tariffArea, with the columns of their entity classes. The tariff of an
 * organisation is the tariffId stored with it.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OrgDao_Impl implements OrgDao {
  // The one database all adapters, transactions and queries in this class run on.
  private final RoomDatabase __db;

  // Each adapter compiles its INSERT once and reuses it for every row of a list.
  private final EntityInsertionAdapter<Organisation> __insertionAdapterOfOrganisation;

  private final EntityInsertionAdapter<Product> __insertionAdapterOfProduct;

  private final EntityInsertionAdapter<Location> __insertionAdapterOfLocation;

  private final EntityInsertionAdapter<Comb> __insertionAdapterOfComb;

  private final EntityInsertionAdapter<TariffArea> __insertionAdapterOfTariffArea;

  public OrgDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOrganisation = new EntityInsertionAdapter<Organisation>(__db) {
      @Override
      protected String createQuery() {
        // An id of 0 becomes NULL, so SQLite assigns the next one.
        return "INSERT OR ABORT INTO `organisation` (`id`,`descrShort`,`descrLong`,`tariffId`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Organisation value) {
        // A getId() of 0 is turned into NULL by nullif in the query, so new organisations can be
        // built with id 0.
        stmt.bindLong(1, value.getId());
        // descrShort and descrLong are NOT NULL columns and go through bindString, so a null value
        // fails at bind time.
        stmt.bindString(2, value.getDescrShort());
        stmt.bindString(3, value.getDescrLong());
        // The boxed tariffId may be null, which stores NULL; getTariffOfOrg then reports 0 for
        // this organisation.
        if (value.getTariffId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getTariffId());
        }
      }
    };
    this.__insertionAdapterOfProduct = new EntityInsertionAdapter<Product>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT on the productId key: a list holding productId 5 twice throws on the second
        // row, and the transaction in insertAll rolls back the whole list.
        return "INSERT OR ABORT INTO `product` (`productId`,`tariffId`,`productDescription`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Product value) {
        stmt.bindLong(1, value.getProductId());
        stmt.bindLong(2, value.getTariffId());
        stmt.bindString(3, value.getProductDescription());
      }
    };
    this.__insertionAdapterOfLocation = new EntityInsertionAdapter<Location>(__db) {
      @Override
      protected String createQuery() {
        // Latitude and longitude are kept as the strings supplied, not as numbers.
        return "INSERT OR ABORT INTO `location` (`locationId`,`tariffId`,`locationName`,`locationGlobalId`,`latitude`,`longitude`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Location value) {
        stmt.bindLong(1, value.getLocationId());
        stmt.bindLong(2, value.getTariffId());
        stmt.bindString(3, value.getLocationName());
        stmt.bindString(4, value.getLocationGlobalId());
        stmt.bindString(5, value.getLatitude());
        stmt.bindString(6, value.getLongitude());
      }
    };
    this.__insertionAdapterOfComb = new EntityInsertionAdapter<Comb>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR ABORT INTO `comb` (`combId`,`tariffId`,`bitNumber`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Comb value) {
        stmt.bindLong(1, value.getCombId());
        stmt.bindLong(2, value.getTariffId());
        // A null bitNumber is stored as NULL, the one optional column of comb.
        if (value.getBitNumber() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getBitNumber());
        }
      }
    };
    this.__insertionAdapterOfTariffArea = new EntityInsertionAdapter<TariffArea>(__db) {
      @Override
      protected String createQuery() {
        // Duplicate tariff area ids abort the insert the same way as for products.
        return "INSERT OR ABORT INTO `tariffArea` (`id`,`name`) VALUES (?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, TariffArea value) {
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getName());
      }
    };
  }

  // Every list is written in one transaction, as in the other DAOs.
  private <T> void insertAll(EntityInsertionAdapter<T> adapter, List<? extends T> entities) {
    // Room's guard against running this blocking call inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds and executes its statement once per element; an empty list commits a
      // transaction that changes nothing.
      adapter.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  private void deleteAll(String _sql) {
    __db.assertNotSuspendingTransaction();
    // The statement is compiled before the transaction opens and executed once inside it.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    __db.beginTransaction();
    try {
      // The count of deleted rows is not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the first column of the first row as text, or null when no row or a NULL value comes
  // back.
  private String queryString(String _sql, long... args) {
    // Taken from Room's query pool sized for the argument count and handed back by release below;
    // placeholders are numbered from 1, hence i + 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, args.length);
    for (int i = 0; i < args.length; i++) {
      _statement.bindLong(i + 1, args[i]);
    }
    __db.assertNotSuspendingTransaction();
    // No copy of the cursor and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
        return _cursor.getString(0);
      }
      return null;
    } finally {
      // The cursor is closed before the statement goes back to the pool, on both the return and
      // the exception path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertOrganisations(List<Organisation> organisations) {
    insertAll(__insertionAdapterOfOrganisation, organisations);
  }

  @Override
  public void deleteOrgs() {
    deleteAll("DELETE FROM `organisation`");
  }

  @Override
  public String getOrgName(int orgId) {
    // The long description is returned; an unknown id gives null.
    return queryString("SELECT descrLong FROM organisation WHERE id = ?", orgId);
  }

  @Override
  public void insertProducts(List<Product> products) {
    insertAll(__insertionAdapterOfProduct, products);
  }

  @Override
  public void deleteProducts() {
    deleteAll("DELETE FROM `product`");
  }

  @Override
  public void insertLocations(List<Location> locations) {
    insertAll(__insertionAdapterOfLocation, locations);
  }

  @Override
  public void deleteLocations() {
    deleteAll("DELETE FROM `location`");
  }

  @Override
  public void insertCombs(List<Comb> combs) {
    insertAll(__insertionAdapterOfComb, combs);
  }

  @Override
  public void deleteCombs() {
    deleteAll("DELETE FROM `comb`");
  }

  @Override
  public void insertTariffs(List<TariffArea> tariffs) {
    insertAll(__insertionAdapterOfTariffArea, tariffs);
  }

  @Override
  public void deleteTariffs() {
    deleteAll("DELETE FROM `tariffArea`");
  }

  @Override
  public String getProductName(int productId, int tariffId) {
    // Both ids must match: a productId 7 stored only under tariff 2 gives null when asked with
    // tariff 3.
    return queryString("SELECT productDescription FROM product WHERE productId = ? AND tariffId = ?", productId, tariffId);
  }

  @Override
  public String getLocationName(int locationId, int tariffId) {
    // Same two-key lookup as getProductName, for location names.
    return queryString("SELECT locationName FROM location WHERE locationId = ? AND tariffId = ?", locationId, tariffId);
  }

  // An organisation without a stored tariff, or an unknown one, gives 0.
  @Override
  public int getTariffOfOrg(int orgId) {
    // The integer column comes back as text, so a stored 3 arrives as "3" and is parsed to 3.
    final String _tariffId = queryString("SELECT tariffId FROM organisation WHERE id = ?", orgId);
    return _tariffId == null ? 0 : Integer.parseInt(_tariffId);
  }

  // No type converters: every column is bound as a long or a string directly.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
