/*
 * Room row type giving each keyNr a version, owner id and end of validity.
 */
package de.telbezo.eTicketVerification.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * keyNr alone is the primary key, so each key number holds one keyVersion at a time.
 */
@Entity(tableName = "lockListKeySym")
data class LockListKeySymEntry(
    @PrimaryKey @ColumnInfo(name = "keyNr") val keyNr: Int,
    @ColumnInfo(name = "keyVersion") val keyVersion: Int,
    @ColumnInfo(name = "keyOwnerId") val keyOwnerId: Int,
    @ColumnInfo(name = "endOfValidity") val endOfValidity: Date,
)
