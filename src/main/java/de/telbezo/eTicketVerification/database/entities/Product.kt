/*
 * Room row type for the product table, one description per productId under a tariffId.
 */
package de.telbezo.eTicketVerification.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "product")
data class Product(
    @PrimaryKey val productId: Int,
    @ColumnInfo(name = "tariffId") val tariffId: Int,
    @ColumnInfo(name = "productDescription") val productDescription: String,
)
