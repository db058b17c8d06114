/*
 * Room row type for the comb table, keyed by combId.
 */
package de.telbezo.eTicketVerification.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * bitNumber is nullable and may be stored as SQL NULL.
 */
@Entity(tableName = "comb")
data class Comb(
    @PrimaryKey val combId: Int,
    @ColumnInfo(name = "tariffId") val tariffId: Int,
    @ColumnInfo(name = "bitNumber") val bitNumber: Int?,
)
