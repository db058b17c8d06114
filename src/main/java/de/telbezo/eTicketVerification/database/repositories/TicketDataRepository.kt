/*
 * Turns stored scan records into JSON upload requests and saves new scan records through the
 * TicketDao. The companion's two insertTicketData overloads write rows, either from a raw barcode
 * or from one entitlement of a parsed ticket. uploadTicketsToAws later reads the rows the DAO
 * returns as not uploaded, cleans and abbreviates the passenger name, and posts each row. A row
 * gets an upload date only after its post succeeds.
 */
package de.telbezo.eTicketVerification.database.repositories

import android.content.Context
import android.util.Log
import de.telbezo.eTicketVerification.database.TicketDatabase
import de.telbezo.eTicketVerification.database.daos.TicketDao
import de.telbezo.eTicketVerification.database.entities.TicketData
import de.telbezo.eTicketVerification.database.uploadhandler.TicketUploadHandler
import de.telbezo.eTicketVerification.parse.datatypes.ETicketData
import de.telbezo.eTicketVerification.parse.datatypes.ParsedEntitlement
import de.telbezo.eTicketVerification.parse.datatypes.ValidityLevel
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class TicketDataRepository(val context: Context, private val apiUrl: String) {

    /**
     * Upload body. kotlinx.serialization uses these property names as the JSON keys exactly as
     * written, so renaming a property changes the payload.
     */
    @Serializable
    data class TicketRequest(
        val date_time: String,
        val device_id: String,
        val scan_successful: Int,
        val ticket_valid: String,
        val barcode_type: String,
        val media: String,
        val stage: String,
        val ticket_number: String?,
        val valid_from: String?,
        val valid_to: String?,
        val issuer: String?,
        val issuerid: String?,
        val kvporgid: String?,
        val ticketDescription: String?,
        val issuer_email: String,
        val price: Int,
        val product_id: String?,
        val ticket_name: String?,
        val passenger_name: String?,
        val passenger_birthday: String?,
        val issuing_date: String?,
        val additional_info: String?,
        val barcodeData: String?,
        val passenger_fullname: String?
    )
    private var ticketDao: TicketDao

    init {
        // One DAO per repository instance, shared by every upload run of this object.
        this.ticketDao = TicketDatabase(context).TicketDao()
    }

    fun uploadTicketsToAws() {
        val sharedPreferences = context.getSharedPreferences("DtktPrefs", Context.MODE_PRIVATE)
        Log.d("bconn", "uploadTicketsTask running: ")
        val deviceId = sharedPreferences.getString("deviceId", "")
        // With no stored device id, nothing is sent and no row is touched.
        if (deviceId == "") {
            return
        }
        val accountApiKeyEncoded = sharedPreferences.getString("accountApiKey", "")
        // java.util.Base64 throws IllegalArgumentException on text that is not valid Base64, which
        // ends the whole run before any ticket is sent.
        val decodedBytes = Base64.getDecoder().decode(accountApiKeyEncoded)
        val accountApiKey = String(decodedBytes, Charsets.UTF_8)
        val ticketUploadHandler = TicketUploadHandler(apiUrl, accountApiKey)

        for (data in ticketDao.getNonUploadedTickets()) {
            // Drops every character outside printable ASCII (0x20–0x7E), then backslashes, each
            // "00" pair and asterisks. A null name becomes an empty string.
            val name = data.passengerName?.replace("[^\\x20-\\x7E]".toRegex(), "")?.replace("\n", " ")?.replace("\\", "")?.replace("00", "")?.replace("*", "") ?: ""
            // The Z pattern adds the numeric zone offset, such as +0100, after the milliseconds.
            val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.GERMAN)
            // Arguments are positional and follow the TicketRequest field order. scan_successful
            // is always 1 and stage is always "Prod". Both ticketDescription and ticket_name come
            // from the description. passenger_name holds the abbreviated name and
            // passenger_fullname holds the full cleaned one. On a nullable value, toString() gives
            // the text "null". A price that is not an integer is sent as 0.
            val ticketRequest = TicketRequest(
                dateTimeFormat.format(data.timestamp),
                deviceId.toString(),
                1,
                data.ticketvalid.toString(),
                data.barcodeType ?: "",
                data.medium ?: "",
                "Prod",
                data.ticketId?.replace("[^a-zA-Z0-9]".toRegex(), ""),
                data.validFrom.toString(),
                data.validTo.toString(),
                data.issuerName?.replace("\n", ""),
                data.issuerId,
                data.kvporgid,
                data.ticketDescription,
                "",
                data.ticketPrice?.toIntOrNull() ?: 0,
                data.productID,
                data.ticketDescription,
                abbreviateName(name.replace("\"".toRegex(), ""), data.ticketvalid),
                (data.passengerBirthday ?: "").toString(),
                data.issuingDate.toString(),
                data.additionalInfo?.replace("\n", ","),
                data.barcodeData,
                name.replace("\"".toRegex(), "")
            )
            val statusCode = ticketUploadHandler.sendTickets(Json.encodeToString(TicketRequest.serializer(), ticketRequest))
            // Rows with any other status are left as they were.
            if (statusCode == 200) {
                data.uploadDate = Date()
                ticketDao.update(data)
            }
        }
        Log.d("bconn", "uploadTicketsTask ended: ")
    }

    // Shortens every name part to first char, count of inner chars and last char; the last part gets an "@" prefix.
    private fun abbreviateName(name: String, validity: ValidityLevel): String {
        // A name that already contains "@", or that belongs to a ticket that is not VALID, is
        // returned unchanged.
        if (name.contains("@") || validity != ValidityLevel.VALID) {
            return name
        }
        // "#" also separates parts. With two spaces in a row, split yields an empty part, which
        // passes through as "".
        val parts = name.replace("#", " ").split(" ")
        // Parts are joined with no separator. For "Abc Defgh" the result is "A1c" + "@D3h" =
        // "A1c@D3h". For "Abc Defgh Xy" it is "A1cD3hXy": the short last part stays as it is, so
        // no "@" appears.
        return parts.mapIndexed { index, part ->
            abbreviatePart(part, index == parts.size - 1)
        }.joinToString("")
    }

    private fun abbreviatePart(part: String, isLast: Boolean): String {
        // Parts of two characters or fewer skip both the abbreviation and the "@" marker.
        if (part.length <= 2) return part
        val result = "${part.first()}${part.length - 2}${part.last()}"
        return if (isLast) "@$result" else result
    }

    companion object {
        fun insertTicketData(ticketDao: TicketDao, validityLevel: ValidityLevel, barcode: String?, barcodetext: String) {
            // A row is written only when both the barcode and its text are non-blank. Otherwise
            // the call does nothing.
            if (barcodetext.isNotBlank() && !barcode.isNullOrBlank()) {
                // These positions match the entitlement overload, so barcodetext sits in the
                // passenger-name slot, "BARCODE" in the medium slot, and "Error" in the
                // issuer-name and barcode-type slots.
                ticketDao.insert(
                    TicketData(
                        Date(),
                        validityLevel,
                        "",
                        null,
                        null,
                        barcodetext,
                        null,
                        null,
                        "BARCODE",
                        null,
                        null,
                        "Error",
                        "Error",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        false,
                        barcode
                    )
                )
            }
        }

        fun insertTicketData(
            eTicketData: ETicketData,
            ticketDao: TicketDao,
            validityLevel: ValidityLevel,
            position: Int
        ) {
            // A position outside the entitlements list throws instead of being skipped.
            val entitlement = eTicketData.entitlements[position]
            // Entries that are not ParsedEntitlement are ignored silently.
            if (entitlement is ParsedEntitlement) {
                val ticketData = TicketData(
                    Date(),
                    validityLevel,
                    entitlement.productID,
                    entitlement.validFrom,
                    entitlement.validTo,
                    entitlement.passengerName,
                    entitlement.ticketId,
                    entitlement.passengerBirthday,
                    entitlement.medium,
                    entitlement.kvporgid,
                    entitlement.prodKeyOrgID,
                    entitlement.issuerName.takeIf { it.any { c -> c.isLetter() } } ?: "",
                    entitlement.barcodeType,
                    entitlement.ticketPrice,
                    entitlement.priceGrade,
                    entitlement.startOrtNr,
                    entitlement.zielOrtNr,
                    entitlement.ticketDescription,
                    entitlement.additionalInfo,
                    entitlement.issuingDate,
                    null,
                    true,
                    eTicketData.barcodeData
                )
                // Skip the insert if the same ticket was already scanned within the last 10 seconds
                val tenSecondsAgo = Date(Date().time - 10_000)
                // The window is measured from the current time: a scan at 100000 ms checks records
                // since 90000 ms. A rescan after more than ten seconds is stored again.
                if (ticketDao.getScansForTicketId(entitlement.ticketId, tenSecondsAgo).isEmpty()) {
                    Log.d("bconnInsert", "insertTicketData: ")
                    ticketDao.insert(ticketData)
                }else{
                    Log.d("bconnInsert", "not inserted")
                }
            }
        }

    }
}
