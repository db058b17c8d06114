/*
 * Room DAO for the blacklist table. One parameterised query finds an entry by kind, organisation
 * and number, and default methods fix the kind to "A" or "B", returning either a Boolean or the
 * entry itself.
 */
package de.telbezo.eTicketVerification.database.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import de.telbezo.eTicketVerification.database.entities.BlacklistEntry

@Dao
interface BlacklistDao {

    @Insert
    fun insertEntities(entities:List<BlacklistEntry>)

    /**
     * LIKE with a plain letter matches like equality, though in SQLite it ignores ASCII case.
     * LIMIT 1 gives one row even if duplicates exist; null means no match.
     */
    @Query("SELECT * FROM blacklist WHERE type LIKE :type AND orgID = :orgId AND idfnr = :number LIMIT 1")
    fun isBlacklisted(type: String, orgId:Int, number: Long): BlacklistEntry?

    fun isApplicationBlacklisted(orgId:Int, number: Long):Boolean {
        return isBlacklisted("A", orgId, number) != null
    }
    fun isEntitlementBlacklisted(orgId:Int, number: Long):Boolean {
        return isBlacklisted("B", orgId, number) != null
    }
    fun getApplicationBlacklisted(orgId:Int, number: Long): BlacklistEntry? {
        return isBlacklisted("A", orgId, number)
    }
    fun getEntitlementBlacklisted(orgId:Int, number: Long): BlacklistEntry? {
        return isBlacklisted("B", orgId, number)
    }
    /**
     * Does not filter on type, so it can return an entry of either kind.
     */
    @Query("SELECT * FROM blacklist WHERE orgID = :orgId AND idfnr = :number LIMIT 1")
    fun getEntryByKeys(orgId: Int, number: Long): BlacklistEntry?

    @Query("DELETE FROM blacklist")
    fun deleteAllEntities()

    @Query("SELECT COUNT(*) FROM blacklist")
    fun getCount():Int

    @Query("SELECT * FROM blacklist LIMIT 1")
    fun firstEntry(): BlacklistEntry?
}
