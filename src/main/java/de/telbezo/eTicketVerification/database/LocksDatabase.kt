/*
 * Room database in locks.db with one table per lock-list entity, all served by LocksDao and
 * reached through a shared instance built on the first invocation of the companion.
 */
package de.telbezo.eTicketVerification.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import de.telbezo.eTicketVerification.database.daos.LocksDao
import de.telbezo.eTicketVerification.database.entities.LockListKeyAsymEntry
import de.telbezo.eTicketVerification.database.entities.LockListKeySymEntry
import de.telbezo.eTicketVerification.database.entities.LockListOrgEntry
import de.telbezo.eTicketVerification.database.entities.LockListSamEntry

@Database(entities = [LockListSamEntry::class, LockListKeySymEntry::class, LockListKeyAsymEntry::class, LockListOrgEntry::class],
    version = 14)
@TypeConverters(RoomConverters::class)

abstract class LocksDatabase : RoomDatabase(){
    abstract fun LocksDao(): LocksDao
    companion object {
        @Volatile private var instance: LocksDatabase? = null
        private val LOCK = Any()

        /**
         * Same double-checked locking as the other databases: only the first caller under LOCK
         * builds, and the volatile field makes the result visible to every thread.
         */
        operator fun invoke(context: Context) = instance ?: synchronized(LOCK) {
            instance ?: buildDatabase(context).also { instance = it }
        }

        /**
         * Queries may run on the main thread, and a version change drops and recreates the tables
         * instead of migrating them, so stored lock lists are lost until they are inserted again.
         */
        private fun buildDatabase(context: Context) = Room.databaseBuilder(context,
            LocksDatabase::class.java, "locks.db")
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()

    }
}
