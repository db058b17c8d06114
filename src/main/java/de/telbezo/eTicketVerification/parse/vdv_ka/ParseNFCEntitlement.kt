/*
 * Reads one VDV-KA card entitlement. It takes fixed header fields in a set order and then a
 * length-prefixed block of TLV entries. Tag 0x85 is required, and parseX85data derives name,
 * birthday, price and description from it. When that data is exactly 12 bytes, the 0xF1 entry is
 * searched for check-in details, which become a suffix of additionalInfo. Returns null when 0x85
 * is missing or either validity date cannot be read. The receiver's cursor also moves past a
 * trailing byte and a length-prefixed string after the block.
 */
package de.telbezo.eTicketVerification.parse.vdv_ka

import de.telbezo.eTicket.data.parse.vdv_ka.nextVdvLengthTag
import de.telbezo.eTicketVerification.parse.ParsingData
import de.telbezo.eTicketVerification.parse.datatypes.ParsedEntitlement
import de.telbezo.eTicketVerification.parse.datatypes.ValidityLevel
import de.telbezo.eTicketVerification.parse.hasFinishedParsing
import de.telbezo.eTicketVerification.parse.nextByte
import de.telbezo.eTicketVerification.parse.nextBytes
import de.telbezo.eTicketVerification.parse.nextString
import de.telbezo.eTicketVerification.parse.nextTLVEntry
import de.telbezo.eTicketVerification.parse.nextUInt
import de.telbezo.eTicketVerification.parse.skip
import de.telbezo.eTicketVerification.parse.util.nextDateTimeCompact
import de.telbezo.eTicketVerification.util.DateFormats

/**
 * parses a entitlement in the VDV-KA data format
 */
fun ParsingData.parseNFCEntitlement(): ParsedEntitlement? {
    skip(10)
    val ticketNummerIntern = nextUInt(4).toInt().toString()
    val codeNutzer = nextUInt(2)
    val codeProdukt = nextUInt(2)
    val codeBerechtigung = nextUInt(2)
    val codeAlter = nextUInt(2)

    val datumBeginGueltigkeit = nextDateTimeCompact()
    val datumEndeGueltigkeit = nextDateTimeCompact()
    // Five single bytes are read here; only the third one is kept, as the tariff code.
    nextUInt(1)
    nextUInt(1)
    val codeTarif = nextUInt(1)
    nextUInt(1)
    nextUInt(1)

    // Parse the remaining data as TLV entries
    val remainingData = ParsingData(nextBytes(nextVdvLengthTag()))
    // The TLV block is read from its own ParsingData, so the loop cannot run past the block's
    // length. A later duplicate tag overwrites the earlier one.
    val tlvMap = mutableMapOf<UInt, ByteArray>()
    while (!remainingData.hasFinishedParsing) {
        val (tag, value) = remainingData.nextTLVEntry() ?: break
        tlvMap[tag] = value
    }

    val x85_LenFb_KA = tlvMap[0x85u]
    val tagF6Data = tlvMap[0xF6u]
    val checkinData = tlvMap[0xF1u]
    val tag91Data = tlvMap[0x91u]
    val tag92Data = tlvMap[0x92u]
    val tag99Data = tlvMap[0x99u]
    // This return happens before the trailing byte and string are consumed.
    if (x85_LenFb_KA == null) {
        return null
    }

    // remaining elements
    nextByte()
    nextString(nextUInt(1).toInt())

    // Only the entitlement part of the returned pair is used.
    val x85Entitlement = parseX85data(x85_LenFb_KA, codeAlter).first

    // check-in information is only evaluated for 12 byte x85 data
    val checkinInfo = if (x85_LenFb_KA.size == 12) {
        if (checkinData != null) {
            val checkinParsingData = ParsingData(checkinData)
            val checkinMap = mutableMapOf<UInt, ByteArray>()
            while (!checkinParsingData.hasFinishedParsing) {
                val (tag, value) = checkinParsingData.nextTLVEntry() ?: break
                checkinMap[tag] = value
            }
            // The check-in type is the byte at offset 26 of the 0x89 entry, and the last check-in
            // time starts at offset 20 of the 0x8B entry. Type 12 or an unreadable time produces
            // the "(1B)" text. A missing 0x89 or 0x8B entry and a missing 0xF1 entry each produce
            // their own text.
            if (checkinMap[0x89u] != null && checkinMap[0x8Bu] != null) {
                val checkinTypeData = ParsingData(checkinMap[0x89u]!!)
                checkinTypeData.index = 26
                val checkinType = checkinTypeData.nextUInt(1)
                val lastCheckinData = ParsingData(checkinMap[0x8Bu]!!)
                lastCheckinData.index = 20
                val lastCheckin = lastCheckinData.nextDateTimeCompact()
                if (checkinType == 12u || lastCheckin == null) {
                    " Kein Checkin gefunden (1B)"
                } else {
                    " Last Checkin : " + DateFormats.humanReadable.format(lastCheckin)
                }
            } else {
                " Kein Checkin gefunden"
            }
        } else {
            "Kein Checkin gefunden (F1)"
        }
    } else {
        ""
    }

    // A non-zero product code from the header takes priority; a value of 0 falls back to the
    // productID from the 0x85 data.
    val productID = if (codeProdukt > 0u) {
        codeProdukt.toString()
    } else {
        x85Entitlement.productID
    }
    // The dates are checked only after all fields have been read, so the cursor has already
    // advanced when null is returned.
    if (datumBeginGueltigkeit == null) {
        return null
    }
    if (datumEndeGueltigkeit == null) {
        return null
    }

    // "CARD" and "VDV" are fixed values. The age code fills the tenth slot, and the check-in text
    // is appended to the 0x85 additional info.
    return ParsedEntitlement(
        productID,
        datumBeginGueltigkeit,
        datumEndeGueltigkeit,
        x85Entitlement.passengerName,
        ticketNummerIntern,
        x85Entitlement.passengerBirthday,
        "CARD",
        "VDV",
        codeNutzer.toString(),
        codeAlter.toString(),
        "",
        x85Entitlement.ticketPrice,
        x85Entitlement.priceGrade,
        x85Entitlement.startOrtNr,
        x85Entitlement.zielOrtNr,
        x85Entitlement.ticketDescription,
        x85Entitlement.additionalInfo + checkinInfo,
        codeBerechtigung.toString(),
        x85Entitlement.bitleiste,
        null,
        codeTarif.toString(),
        ValidityLevel.VALID
    )
}
