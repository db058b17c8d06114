/*
 * Room row type for the tariffArea table, mapping each id to a name.
 */
package de.telbezo.eTicketVerification.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tariffArea")
data class TariffArea(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "name") val name: String,
)
