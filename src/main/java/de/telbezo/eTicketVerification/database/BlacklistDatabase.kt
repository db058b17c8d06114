/*
 * Room database that keeps blacklist entries in blacklist.db and serves them through BlacklistDao;
 * callers get the one shared instance by invoking the companion with a Context.
 */
package de.telbezo.eTicketVerification.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import de.telbezo.eTicketVerification.database.daos.BlacklistDao
import de.telbezo.eTicketVerification.database.entities.BlacklistEntry

@Database(entities = [BlacklistEntry::class], version = 14)
@TypeConverters(RoomConverters::class)
abstract class BlacklistDatabase : RoomDatabase() {
    abstract fun BlacklistDao(): BlacklistDao

    companion object {
        @Volatile private var instance: BlacklistDatabase? = null
        private val LOCK = Any()

        /**
         * Double-checked locking: once the instance is built, the volatile read returns it without
         * locking, and the second check under LOCK stops two racing threads from each building a
         * database.
         */
        operator fun invoke(context: Context) = instance ?: synchronized(LOCK) {
            instance ?: buildDatabase(context).also { instance = it }
        }

        fun buildDatabase(context: Context) = Room.databaseBuilder(context,
            BlacklistDatabase::class.java, "blacklist.db")
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()
    }
}
