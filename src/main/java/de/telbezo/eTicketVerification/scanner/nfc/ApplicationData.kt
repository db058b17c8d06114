/*
 * Decodes the SELECT AID response of an NFC eTicket into ApplicationData. After skipping one tag
 * byte and reading a VDV length, it collects the top-level VDV TLV entries into a map keyed by
 * tag. It then descends into nested containers: 0xE2 (application context with card ID 0x81 and
 * card state 0x80), 0xE4 (parameters with 0x82), 0xEC (security data with 0x86) and 0x90 (priority
 * list). If any of these tags is missing, the result is null. The outer and security levels use
 * nextVdvTlv; the context and parameter levels use nextTLVEntry.
 */
package de.telbezo.eTicketVerification.scanner.nfc

import de.telbezo.eTicket.data.parse.vdv_ka.nextVdvLengthTag
import de.telbezo.eTicket.data.parse.vdv_ka.nextVdvTlv
import de.telbezo.eTicketVerification.parse.ParsingData
import de.telbezo.eTicketVerification.parse.hasFinishedParsing
import de.telbezo.eTicketVerification.parse.nextByte
import de.telbezo.eTicketVerification.parse.nextBytes
import de.telbezo.eTicketVerification.parse.nextTLVEntry
import de.telbezo.eTicketVerification.parse.nextUInt
import de.telbezo.eTicketVerification.parse.nextUShort
import de.telbezo.eTicketVerification.parse.skip
import de.telbezo.eTicketVerification.parse.util.nextBCDDate
import de.telbezo.eTicketVerification.scanner.nfc.data.ApplicationData

/**
 * Parse the Application Data in the NFC eTicket
 *
 * Decodes the response of SELECT AID
 */

fun ByteArray.parseApplicationData(): ApplicationData? {
    return ParsingData(this).nextApplicationData()
}
fun ParsingData.nextApplicationData(): ApplicationData? {

    nextByte() // skip leading tag
    val totalSecurityDataLength = nextVdvLengthTag()

    // The outer parse is bounded to the declared length, so bytes after it are never read.
    val stream1 = ParsingData(nextBytes(totalSecurityDataLength))

    // Tag 0xE2 should be the "Anwendungskontext"
    val tlvMap = buildMap {
        while (!stream1.hasFinishedParsing) {
            // A null entry stops the loop and keeps the entries read so far. A repeated tag
            // overwrites the earlier value.
            val tlvEntry = stream1.nextVdvTlv() ?: break
            this[tlvEntry.first] = tlvEntry.second
        }
    }

    val anwendungskontext = tlvMap[0xE2u] ?: return null
    val stream2 = ParsingData(anwendungskontext)

    val applicationContext = buildMap {
        while (!stream2.hasFinishedParsing) {
            val tlvEntry = stream2.nextTLVEntry() ?: break
            this[tlvEntry.first] = tlvEntry.second
        }
    }

    // Card ID "Kartenkennung"
    val vzaTlVEntry = applicationContext[0x81u] ?: return null

    // The card ID is read at fixed offsets in this order: 4-byte instance number, 2-byte OrgId,
    // 1-byte version, then start and end BCD dates. Reordering these reads would shift every later
    // field.
    val stream3 = ParsingData(vzaTlVEntry)

    // Application instance number
    val appInstanzNr = stream3.nextBytes(4)
    // KVP OrgID of the application
    val appKVPOrgId = stream3.nextUShort()

    // Application version
    val appVersion = stream3.nextByte()

    // Validity dates (BCD)
    val appValidityStart = stream3.nextBCDDate()
    val appValidityEnd = stream3.nextBCDDate()



    // Kartenzustand
    val cardStateVzaTlvEntry = applicationContext[0x80u] ?: return null
    // Only the first byte of the 0x80 entry is read as the card state.
    val cardState = ParsingData(cardStateVzaTlvEntry).nextUInt(1)


    // Aplication Parameter
    val tlvApplicationParameter = tlvMap[0xE4u] ?: return null
    val stream4 = ParsingData(tlvApplicationParameter)

    // applicationParameters
    val applicationParameter = buildMap {
        while (!stream4.hasFinishedParsing) {
            val tlvEntry = stream4.nextTLVEntry() ?: break
            this[tlvEntry.first] = tlvEntry.second
        }
    }

    // Complete Basis Tarif Generation
    val baseValidTo = applicationParameter[0x82u] ?: return null
    // The first two bytes of entry 0x82 become sequenceNumber in the result.
    val tarifGeneration = ParsingData(baseValidTo).nextUShort()


    // e_ticket_security_data
    val ticketSecurityDataTlvEntry = tlvMap[0xECu] ?: return null
    val stream6 = ParsingData(ticketSecurityDataTlvEntry)

    // security data
    val securityData = buildMap {
        while (!stream6.hasFinishedParsing) {
            val tlvEntry = stream6.nextVdvTlv() ?: break
            this[tlvEntry.first] = tlvEntry.second
        }
    }


    // encapsulated_public_key
    val publicKeyTlvEntry = securityData[0x86u] ?: return null
    val stream7 = ParsingData(publicKeyTlvEntry)

    // Skip the leading tag and the length-prefixed info before the key

    val startByte = stream7.nextByte()
    val pubKeyInfoTag = stream7.nextVdvLengthTag()
    // Skips the length-prefixed block so the next read starts at the key bytes.
    stream7.skip(pubKeyInfoTag)

    val publicKey = stream7.nextBytes()

    // priority list: the numbers of the entitlements
    val priorityListTlvEntry = tlvMap[0x90u] ?: return null
    // Each raw byte becomes one priority entry; for example, bytes 0x01 0x03 give [1u, 3u].
    val priorityList = priorityListTlvEntry.map { it.toUByte() }

    return ApplicationData(
        sequenceNumber = tarifGeneration,
        keyDerivationData = publicKey,
        priorityList = priorityList,
        appInstanzNr = appInstanzNr,
        appKVPOrgid = appKVPOrgId,
        appStatus = cardState.toInt(),
        appVersion = appVersion,
        appValidityStart = appValidityStart,
        appValidityEnd = appValidityEnd
    )
}
