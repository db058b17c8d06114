/*
 * Checks the signature on a barcode ticket and parses the signed data into ETicketData.
 * parseVDVKATicket reads a fixed layout through the shared ParsingData cursor. From it, the
 * function takes a signature, the bytes that follow it, a SAM certificate, a key-id byte and a BCD
 * public-key id. It then chains three key steps: readSubCAKey supplies the sub-CA key, which
 * recovers the SAM key from the certificate, which in turn recovers the signed payload. The
 * payload and the trailing bytes are wrapped in a new ParsingData and passed to parseETicketData,
 * which reads the header fields and compares the embedded SCE id with the caller's. Every read
 * advances the cursor, so the order of reads and skips is itself the format, and any failed
 * recovery returns null.
 */
package de.telbezo.eTicketVerification.parse.vdv_ka

import de.telbezo.eTicketVerification.parse.ParsingData
import de.telbezo.eTicketVerification.parse.datatypes.ETicketData
import de.telbezo.eTicketVerification.parse.datatypes.invalidTicketData
import de.telbezo.eTicketVerification.parse.datatypes.ParsedEntitlement
import de.telbezo.eTicketVerification.parse.datatypes.TicketStatus
import de.telbezo.eTicketVerification.parse.datatypes.TicketStatusLevel
import de.telbezo.eTicketVerification.parse.datatypes.ValidityLevel
import de.telbezo.eTicketVerification.parse.util.fromBCDToDecimal
import de.telbezo.eTicketVerification.parse.util.nextDateTimeCompact
import de.telbezo.eTicketVerification.parse.nextBytes
import de.telbezo.eTicketVerification.parse.nextByte
import de.telbezo.eTicketVerification.parse.nextTLVEntry
import de.telbezo.eTicketVerification.parse.nextUInt
import de.telbezo.eTicketVerification.parse.skip
import java.util.Base64

/**
 * Positions in the recovered SAM certificate: the modulus is bytes 39..166 and the first three
 * exponent bytes are 167..169, directly after it.
 */
private const val SAM_MODULUS_OFFSET = 39
private const val SAM_MODULUS_LENGTH = 128
private const val SAM_MODULUS_END = SAM_MODULUS_OFFSET + SAM_MODULUS_LENGTH
private const val SAM_EXPONENT_PART_1_OFFSET = SAM_MODULUS_END
private const val SAM_EXPONENT_PART_1_LENGTH = 3
private const val SAM_EXPONENT_PART_1_END = SAM_EXPONENT_PART_1_OFFSET + SAM_EXPONENT_PART_1_LENGTH

fun ParsingData.parseVDVKATicket(readAssetBytes: (String) -> ByteArray, sceId: ByteArray?): ETicketData? {
    // The first byte chooses the layout. Any value other than 0x9e or 0xef returns null before
    // anything else is read.
    val tag80 = nextUInt(1)
    if (tag80 != 0x9eu && tag80 != 0xefu) {
        return null
    }
    var exponent1Len = 1u
    // With 0xef, a length byte of 0x81 is followed by one more byte and anything else by two. Both
    // are skipped so that the cursor reaches exponent1Len.
    if (tag80 == 0xefu) {
        if (nextUInt(1) == 0x81u) {
            skip(1)
        } else {
            skip(2)
        }

        skip(2)
        exponent1Len = nextUInt(1)
        nextByte()
    }
    skip(1)
    // The signature length is a single byte, so the signature is at most 255 bytes.
    val sigLength = nextUInt(1)
    val sig = nextBytes(sigLength.toInt())
    nextByte()
    val sigRemainder = nextBytes(nextByte().toInt())
    // A second block with the same signature length is read and discarded only to move the cursor
    // past it.
    if (exponent1Len > 1u) {
        nextByte()
        skip(1)
        nextUInt(1)
        nextBytes(sigLength.toInt())
        nextByte()
        nextBytes(nextByte().toInt())
    }
    // These values are consumed only to advance the cursor. Changing any count shifts every field
    // read after it.
    nextBytes(2)
    skip(1)
    nextUInt(1)
    nextBytes(2)
    skip(1)
    val samCertificate = nextBytes(nextUInt(1).toInt())
    nextBytes(2)
    nextUInt(1)
    // This byte becomes the fourth byte of the SAM exponent further down.
    val keyId = nextByte()
    nextUInt(1)
    skip(6)
    val publicKeyId = nextBytes(3).fromBCDToDecimal()
    // A null from the sub-CA lookup ends parsing with null.
    val pair = readSubCAKey(readAssetBytes, publicKeyId) ?: return null

    val samMD = samCertificate.decryptISO9796d2(pair.first, pair.second) ?: return null
    val samModulus =
        samMD.copyOfRange(SAM_MODULUS_OFFSET, SAM_MODULUS_END)
    // the last exponent byte is read from the barcode, not from the certificate
    val samExponent = samMD.copyOfRange(
        SAM_EXPONENT_PART_1_OFFSET,
        SAM_EXPONENT_PART_1_END
    ) + keyId
    val recovered2 = sig.decryptISO9796d2(samModulus, samExponent)
    if (recovered2 == null) return null
    // Ids above 120000 are treated as test tickets. this.bytes is the whole original barcode,
    // which is later shown as Base64.
    return ParsingData(recovered2 + sigRemainder).parseETicketData(
        publicKeyId > 120000,
        sceId,
        this.bytes
    )
}

/**
 * Reads the header of the recovered payload and one 0x85 TLV, then maps those values onto
 * ParsedEntitlement fields. A wrong tag returns invalidTicketData rather than null.
 */
fun ParsingData.parseETicketData(
    isTestTicket: Boolean,
    sceId: ByteArray?,
    barcodeBytes: ByteArray,
): ETicketData {
    // The fixed header is 4 + 2 + 2 + 2 bytes, followed by two compact timestamps for the start
    // and end of validity.
    val unternehmenID = nextUInt(4)
    val gueltigkeitsniveau = nextUInt(2)
    val berechtigungsID = nextUInt(2)
    val tlvFormat = nextUInt(2)
    val gueltigVonUTC = nextDateTimeCompact()
    val gueltigBisUTC = nextDateTimeCompact()
    val (tlv, tlvValue) = nextTLVEntry()
    if (tlv != 0x85u) {
        return invalidTicketData(
            reason = "Unerwartetes ticket format",
            loggedReason = "VDVKA: Expected tag 0x85, but found: $tlv"
        )
    }

    val (berechtigungsdaten, sceIdInTicket) = parseX85data(tlvValue, tlvFormat)
    // These three fields (2, 1 and 2 bytes) are skipped only to reach gueltigkeitsID.
    nextUInt(2)
    nextUInt(1)
    nextUInt(2)
    val gueltigkeitsID = nextUInt(2)
    val mitGeltungsbereich = nextDateTimeCompact()
    // A non-zero berechtigungsID wins. A zero value falls back to the productID from the 0x85
    // data.
    val berechtigungID = when {
        berechtigungsID > 0u -> berechtigungsID.toString()
        else -> berechtigungsdaten.productID
    }
    val passengerName = berechtigungsdaten.passengerName
    // Several output fields reuse header numbers as strings. For example, both category and
    // passengerType come from tlvFormat.
    val version = unternehmenID.toString()
    val passengerBirthday = berechtigungsdaten.passengerBirthday
    val ticketIssuer = gueltigkeitsniveau.toString()
    val validityPeriod = gueltigkeitsID.toString()
    val category = tlvFormat.toString()
    val ticketPrice = berechtigungsdaten.ticketPrice
    val priceGrade = berechtigungsdaten.priceGrade
    val startStation = berechtigungsdaten.startOrtNr
    val endStation = berechtigungsdaten.zielOrtNr
    val ticketDescription = berechtigungsdaten.ticketDescription
    val additionalInfo = berechtigungsdaten.additionalInfo
    val passengerType = tlvFormat.toString()
    val freeText = berechtigungsdaten.bitleiste

    val ticketType = "BARCODE"
    val datenformat = "VDV"
    val ticketId = "7"
    // Kotlin's nullable contentEquals treats two nulls as equal and null against a non-null array
    // as unequal.
    val validityLevel =
        if (!sceId.contentEquals(sceIdInTicket)) ValidityLevel.MOTICSERROR else ValidityLevel.VALID
    val ticketData = ParsedEntitlement(
        berechtigungID,
        gueltigVonUTC,
        gueltigBisUTC,
        passengerName,
        version,
        passengerBirthday,
        ticketType,
        datenformat,
        ticketIssuer,
        validityPeriod,
        category,
        ticketPrice,
        priceGrade,
        startStation,
        endStation,
        ticketDescription,
        additionalInfo,
        passengerType,
        freeText,
        mitGeltungsbereich,
        ticketId,
        validityLevel
    )
    // A SCE id mismatch takes precedence, so a test ticket with a mismatched id reports only
    // MOTICSERROR.
    val ticketStatus = if (!sceId.contentEquals(sceIdInTicket)) {
        TicketStatus(
            ticketstatus = TicketStatusLevel.MOTICSERROR,
            reason = "Motics Fehler SceID ungleich"
        )
    } else if (isTestTicket) {
        TicketStatus(ticketstatus = TicketStatusLevel.TEST_TICKET, reason = "Ungültiges Testticket")
    } else {
        TicketStatus()
    }
    // The Base64 text encodes the original barcode bytes, not the recovered payload.
    return ETicketData(
        ticketData,
        ticketStatus,
        Base64.getEncoder().encodeToString(barcodeBytes)
    )
}
