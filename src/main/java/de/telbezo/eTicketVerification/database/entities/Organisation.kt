/*
 * Room row type for the organisation table, with short and long descriptions and an optional
 * tariffId.
 */
package de.telbezo.eTicketVerification.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id defaults to 0 so Room autogenerates it on insert; tariffId may be NULL.
 */
@Entity(tableName = "organisation")
data class Organisation(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "descrShort") val descrShort: String,
    @ColumnInfo(name = "descrLong") val descrLong: String,
    @ColumnInfo(name = "tariffId") val tariffId: Int?,
)
