/*
 * Room row type for the lockListOrg table, a set of lockOrgid values with no other columns, each
 * stored at most once.
 */
package de.telbezo.eTicketVerification.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "lockListOrg")
data class LockListOrgEntry(
    @PrimaryKey @ColumnInfo(name = "lockOrgid") val lockOrgid: Int,
)
