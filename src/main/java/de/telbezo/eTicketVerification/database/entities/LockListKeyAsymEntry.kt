/*
 * Room row type holding one signing key string and its end of validity per lockOrgid.
 */
package de.telbezo.eTicketVerification.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Room stores the Date column only through a type converter registered on the database.
 */
@Entity(tableName = "lockListKeyAsym")
data class LockListKeyAsymEntry(
    @PrimaryKey @ColumnInfo(name = "lockOrgid") val lockOrgid: Int,
    @ColumnInfo(name = "signingKey") val signingKey: String,
    @ColumnInfo(name = "endOfValidity") val endOfValidity: Date,
)
