/*
 * Room row type for the blacklist table.
 */
package de.telbezo.eTicketVerification.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The composite key spans type, orgId and number, so one number may appear once per type and
 * organisation.
 */
@Entity(tableName = "blacklist", primaryKeys = ["type", "orgId", "number"])
data class BlacklistEntry(
    @ColumnInfo(name = "type") val type: String,
    @ColumnInfo(name = "orgId") val orgId: Int,
    @ColumnInfo(name = "number") val number: Long,
    @ColumnInfo(name = "instanceNum") val instanceNum: Int,
    @ColumnInfo(name = "lockMode") val lockMode: Int,
)
