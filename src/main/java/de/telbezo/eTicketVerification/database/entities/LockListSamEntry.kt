/*
 * Room row type for the lockListSam table, pairing each lockSamId with one lockSeqNr.
 */
package de.telbezo.eTicketVerification.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "lockListSam")
data class LockListSamEntry(
    @PrimaryKey @ColumnInfo(name = "lockSamId") val lockSamId: Int,
    @ColumnInfo(name = "lockSeqNr") val lockSeqNr: Int,
)
