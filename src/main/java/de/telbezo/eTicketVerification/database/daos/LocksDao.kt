/*
 * Room DAO over the four lock-list tables. Each list has a bulk insert and a delete-all, and each
 * lookup returns the matched key column itself, or null when no row matches.
 */
package de.telbezo.eTicketVerification.database.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import de.telbezo.eTicketVerification.database.entities.LockListKeyAsymEntry
import de.telbezo.eTicketVerification.database.entities.LockListKeySymEntry
import de.telbezo.eTicketVerification.database.entities.LockListOrgEntry
import de.telbezo.eTicketVerification.database.entities.LockListSamEntry
import java.util.Date

@Dao
interface LocksDao {

    @Insert
    fun insertLokSam(lockSams:List<LockListSamEntry>)

    @Query("SELECT lockSamId FROM lockListSAMs WHERE lockSamId = :lockSamId LIMIT 1")
    fun getLockSAM(lockSamId:Int):Int?

    @Query("DELETE FROM lockListSAMs")
    fun deleteLockSam()

    @Insert
    fun insertLockKeySym(lockSymkeys:List<LockListKeySymEntry>)

    /**
     * A row matches only if its eovDate is earlier than the given date. Both sides are text in
     * RoomConverters' fixed-width UTC pattern, so SQLite's string comparison orders them
     * chronologically.
     */
    @Query("SELECT keyNumber FROM lockListSymKeys WHERE " +
            "keyNumber = :keyNr AND keyVersion = :keyVersion AND keyOwnerId = :keyOwnerId " +
            "AND  :eovDate > eovDate " +
            "LIMIT 1")
    fun getLockKeySym(keyNr:Int, keyVersion:Int, keyOwnerId:Int, eovDate: Date):Int?

    @Query("DELETE FROM lockListSymKeys")
    fun deleteLockKeySym()

    @Insert
    fun insertLockKeyAsym(lockKeyAsymEntries: List<LockListKeyAsymEntry>)

    /**
     * Same date rule as the symmetric lookup, but keyed only by the signing key text.
     */
    @Query("SELECT signingKey FROM lockListAsymKeys WHERE " +
            "signingKey = :signingKey AND  :eovDate > eovDate " +
            "LIMIT 1")
    fun getLockKeyAsym(signingKey: String, eovDate: Date):String?

    @Query("DELETE FROM lockListAsymKeys")
    fun deleteLockKeyAsym()

    /**
     * Returns orgId itself when that organisation is listed.
     */
    @Query("SELECT organizationId FROM lockListOrganizations WHERE organizationId = :orgId LIMIT 1")
    fun getLockOrg(orgId:Int):Int?

    @Query("DELETE FROM lockListOrganizations")
    fun deletLockOrg()

    @Insert
    fun insertLockOrg(lockOrgids:List<LockListOrgEntry>)

}
