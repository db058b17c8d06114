/*
 * Room DAO for scanned-ticket records: records are inserted, updated in place, and read back in
 * full, by upload flag, or by scan time.
 */
package de.telbezo.eTicketVerification.database.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import de.telbezo.eTicketVerification.database.entities.TicketData
import java.time.LocalDateTime
import java.util.Date

@Dao
interface TicketDao {
    @Insert
    fun insert(entity: TicketData)

    @Query("SELECT * FROM ticket_data")
    fun getAllTickets(): List<TicketData>

    @Update
    fun update(ticketData: TicketData)

    @Query("SELECT * FROM ticket_data where uploaded = 0")
    fun getNonUploadedTickets(): List<TicketData>

    /**
     * Gives at most the three newest scans of one ticket after the given time, newest first. The
     * Date is bound as the converters' UTC text.
     */
    @Query("SELECT * FROM ticket_data where ticketId = :ticketId and scanTime > :scanTime ORDER BY scanTime DESC LIMIT 3")
    fun getScansForTicketId(ticketId: String, scanTime: Date): List<TicketData>

    /**
     * The LocalDateTime is bound as zone-less ISO text, and that text is what gets compared with
     * scanTime.
     */
    @Query("SELECT * FROM ticket_data where scanTime > :from")
    fun getAllTicketsScannedFrom(from: LocalDateTime): List<TicketData>
}
