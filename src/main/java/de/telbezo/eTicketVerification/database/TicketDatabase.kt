/*
 * Room database tickets.db holding scanned ticket records plus organisation, product, location,
 * comb and tariff reference tables, served by TicketDao and OrgDao through one lazily built shared
 * instance. A creation callback adds an index on ticket_data.ticketId, the column that the
 * per-ticket scan lookup filters on. Like the other databases, it is rebuilt destructively on a
 * version change.
 */
package de.telbezo.eTicketVerification.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import de.telbezo.eTicketVerification.database.daos.OrgDao
import de.telbezo.eTicketVerification.database.daos.TicketDao
import de.telbezo.eTicketVerification.database.entities.Comb
import de.telbezo.eTicketVerification.database.entities.Location
import de.telbezo.eTicketVerification.database.entities.Organisation
import de.telbezo.eTicketVerification.database.entities.Product
import de.telbezo.eTicketVerification.database.entities.TariffArea
import de.telbezo.eTicketVerification.database.entities.TicketData

@Database(entities = [TicketData::class, Organisation::class, Product::class,
    Location::class, Comb::class, TariffArea::class], version = 14)
@TypeConverters(RoomConverters::class)
abstract class TicketDatabase : RoomDatabase() {

    abstract fun TicketDao() : TicketDao
    abstract fun OrgDao() : OrgDao
    companion object {
        @Volatile private var instance: TicketDatabase? = null
        private val LOCK = Any()

        operator fun invoke(context: Context) = instance ?: synchronized(LOCK) {
            instance ?: buildDatabase(context).also { instance = it }
        }

        private fun buildDatabase(context: Context) = Room.databaseBuilder(context,
            TicketDatabase::class.java, "tickets.db")
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .addCallback(object : RoomDatabase.Callback() {
                // Runs when Room creates the schema in a new file; the super call is kept before
                // adding the index.
                override fun onCreate(db: SupportSQLiteDatabase) {
                    super.onCreate(db)
                    createTicketIdIndex(db)
                }
            })
            .build()
        /**
         * Internal, so other code in this module can also apply the index to a database; IF NOT
         * EXISTS makes a repeated call a no-op instead of an SQL error.
         */
        internal fun createTicketIdIndex(db: SupportSQLiteDatabase) {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_ticket_id ON ticket_data (ticketId)")
        }
    }
}
