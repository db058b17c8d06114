/*
 * Holds one ticket check as a single record: timestamp, ticketvalid and scansuccesfull must always
 * be given, while every other field may be null.
 */
package de.telbezo.eTicketVerification.database.entities

import de.telbezo.eTicketVerification.parse.datatypes.ValidityLevel
import java.util.Date

/**
 * uploadDate is the only var, so it can be set after construction; data-class equals and hashCode
 * include it, so changing it changes how the instance compares.
 */
data class TicketData(

    val timestamp: Date,
    val ticketvalid: ValidityLevel,

    val productID: String?,
    val validFrom: Date?,
    val validTo: Date?,
    val passengerName: String?,
    val ticketId: String?,
    val passengerBirthday: Date?,
    val medium: String?,
    val kvporgid: String?,
    val issuerId: String?,
    val issuerName: String?,
    val barcodeType: String?,
    val ticketPrice: String?,
    val priceGrade: String?,
    val startLocationNr: String?,
    val destLocationNr: String?,
    val ticketDescription: String?,
    val additionalInfo: String?,
    val issuingDate: Date?,
    var uploadDate: Date?,
    val scansuccesfull: Boolean,
    val barcodeData: String?
)
