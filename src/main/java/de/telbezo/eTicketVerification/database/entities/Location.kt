/*
 * Room row type for the location table, one named place per locationId under a tariffId.
 */
package de.telbezo.eTicketVerification.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Coordinates are stored as text, so callers must parse latitude and longitude themselves before
 * any numeric use.
 */
@Entity(tableName = "location")
data class Location(
    @PrimaryKey val locationId: Int,
    @ColumnInfo(name = "tariffId") val tariffId: Int,
    @ColumnInfo(name = "locationName") val locationName: String,
    @ColumnInfo(name = "locationGlobalId") val locationGlobalId: String,
    @ColumnInfo(name = "latitude") val latitude: String,
    @ColumnInfo(name = "longitude") val longitude: String,
)
