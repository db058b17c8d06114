/*
 * Reads an eTicket application and its entitlements from a contactless card and turns them into
 * ETicketData. transceifeNfc holds the read sequence and takes the APDU exchange as a function, so
 * readNFC (Android IsoDep through transceiveIntern) and a reader with its own exchange share it.
 * After the application and key data, it reads and parses each listed entitlement and checks the
 * application against the blacklist database. Failures are mapped to error results instead of
 * being thrown. checkEntitlementWithSam runs a challenge exchange between the card and the SAM for
 * one entitlement.
 */
package de.telbezo.eTicketVerification.scanner.nfc

import android.content.Context
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.util.Log

import com.common.apiutil.CommonException

import de.telbezo.eTicketVerification.database.BlacklistDatabase
import de.telbezo.eTicketVerification.parse.ParsingData
import de.telbezo.eTicketVerification.parse.datatypes.ETicketData
import de.telbezo.eTicketVerification.parse.datatypes.ParsedEntitlement
import de.telbezo.eTicketVerification.parse.datatypes.TicketStatus
import de.telbezo.eTicketVerification.parse.datatypes.TicketStatusLevel
import de.telbezo.eTicketVerification.parse.datatypes.errorTicketData
import de.telbezo.eTicketVerification.parse.datatypes.invalidTicketData
import de.telbezo.eTicketVerification.parse.nextHexString
import de.telbezo.eTicketVerification.parse.nextUInt
import de.telbezo.eTicketVerification.parse.skip
import de.telbezo.eTicketVerification.parse.util.hexStringToByteArray
import de.telbezo.eTicketVerification.parse.util.toHex
import de.telbezo.eTicketVerification.parse.vdv_ka.parseNFCEntitlement
import de.telbezo.eTicketVerification.sam.APDUResponse
import de.telbezo.eTicketVerification.sam.SamHandler
import de.telbezo.eTicketVerification.util.MyAnalytics

/**
 * readNFC sets this for one read. transceiveIntern dereferences it with !! and fails if no tag is
 * connected.
 */
var isoDep: IsoDep? = null

/**
 * transceifeNfc reads this to decide whether a parsed entitlement is also checked with the SAM.
 */
var samExists = false;

private val applicationIdentifier = "0CD2760001354B414E4D30310000".hexStringToByteArray()
val readFileFCICommandFallback = "00A4040C00".hexStringToByteArray()
/**
 * A fixed command prefix followed by the application identifier. transceifeNfc and
 * checkEntitlementWithSam send it and require sw1 0x90.
 */
val readApplication = "00A4040C".hexStringToByteArray() + applicationIdentifier

val readGetDataKpubRsaNM1 = "10CA011100".hexStringToByteArray();
val readGetDataKpubRsaNM2 = "00CA011100".hexStringToByteArray();

fun readNFC(tag: Tag, ctx: Context): ETicketData {
    try {
        val bundle = Bundle()
        bundle.putString("nfc_scan", "true")
        MyAnalytics.logEvent("custom_event", bundle)

        IsoDep.get(tag).use { dep ->
            dep.connect()
            // Timeout in milliseconds for each transceive. use closes the IsoDep when the block
            // returns.
            dep.timeout = 500
            isoDep = dep
            return transceifeNfc(::transceiveIntern,ctx )
        }
    } catch (e: Exception) {
        return errorTicketData("Lesen der Karte abgebrochen, bitte erneut versuchen")
    }
}


private fun transceiveIntern(pSendAPDU: ByteArray): APDUResponse {
    Log.d("bconn NFC command:", "NFC command:" + pSendAPDU.toHex())
    val response = APDUResponse(isoDep!!.transceive(pSendAPDU))
    Log.d("bconn NFC response:", "NFC response: " + response.bytes.toHex())
    return  response
}

fun readBerechtigung(i: Int): ByteArray {
    // The entitlement number is written in hex and padded to two digits. For example, 10 becomes
    // "0a", giving the command "00CA01F002E80a00".
    val nr=i.toString(16)
    return ("00CA01F002E8"+ nr.padStart(2, '0') + "00").hexStringToByteArray();
}

fun transceifeNfc(transceiveFunction: (ByteArray) -> APDUResponse, context: Context): ETicketData {
    // A random tag that pairs the READ and NFC-UNREAD log lines of one call.
    val id= Math.random()
    Log.d("READ_NFC", "READ "+ id)
    try {
        val response = transceiveFunction(readApplication)
        if (response.sw1 != 0x90) {
            return errorTicketData("NFC-Fehler Lesen der Karte abgebrochen, bitte erneut versuchen")
        }
        val applicationData = response.data.parseApplicationData()
                ?: return invalidTicketData("Application nicht gefunden")

        val kpubRsaNM1Response = transceiveFunction(readGetDataKpubRsaNM1)
        val kpubRsaNM2Response = transceiveFunction(readGetDataKpubRsaNM2)
        // The two key responses are joined and only their total length is checked. Fewer than
        // three bytes counts as no usable certificate.
        val kpubRsaData = kpubRsaNM1Response.data + kpubRsaNM2Response.data
        if (kpubRsaData.size < 3) {
            return invalidTicketData("Kein gültiges Zertifikat auf der Karte gefunden")
        }

        val p = ParsingData(applicationData.appInstanzNr)
        // The first four bytes of the application instance number. Together with the organisation
        // id, they form the blacklist key and the input to the region lookup.
        val kenn = nextUInt(p, 4)

        // A non-null result means the application is blacklisted. The returned row itself is not
        // inspected.
        val isInBlacklist = BlacklistDatabase(context).BlacklistDao().getApplicationBlacklisted(applicationData.appKVPOrgid.toInt(), kenn.toLong())
        val entitlements = mutableListOf<ParsedEntitlement>()
        for (ent in applicationData.priorityList) {
            val entilementNr = ent.toInt()
            // Entries of zero in the priority list are skipped. An entitlement whose status word
            // is not 0x90, or whose data does not parse, is dropped without an error.
            if (entilementNr > 0) {
                val response = transceiveFunction(readBerechtigung(entilementNr))
                samExists=false;

                if (response.sw1 == 0x90) {
                    val rawData = response.data
                    val ticket = ParsingData(rawData).parseNFCEntitlement()
                    if (ticket != null) {
                        entitlements.add(ticket)
                        if (samExists) {       // only check entitlements if a valid SAM exists
                            // Bytes 10 to 19 of the entitlement data, passed on as the product
                            // part of the SAM identifier.
                            val entilementIDproductID = response.data.copyOfRange(10, 20)
                            checkEntitlementWithSam(transceiveFunction, entilementNr, ticket.prodKeyOrgID, entilementIDproductID,true)
                        }
                    }
                }
            }
        }
        // A read that found the application but no readable entitlement is reported as an error,
        // not as an invalid ticket.
        if (entitlements.isEmpty()) {
            return errorTicketData("Keine Tickets gefunden\nBitte erneut versuchen");
        }

        val applicationstatus =
            if (isInBlacklist!=null)
                TicketStatus(TicketStatusLevel.BLACKLISTED_APPLICATION, "Application  auf Sperrliste")
                else if (applicationData.appStatus!=7)
                TicketStatus(TicketStatusLevel.BLACKLISTED_APPLICATION, "Application gesperrt (Status) ")
            else TicketStatus()


        val region = appId2String(applicationData.appKVPOrgid.toUInt(), kenn)

        return ETicketData(entitlements, applicationstatus,  "", region);
    } catch (ce: CommonException) {
        return errorTicketData("NFC-Fehler bei Lesen der Karte, bitte erneut versuchen CE", "NFC CE")
    } catch (npe: NullPointerException) {
        return errorTicketData("NFC-Fehler bei Lesen der Karte, bitte erneut versuchen NPE", "NFC NPE")
    } catch (npe: IndexOutOfBoundsException) {
        return errorTicketData("NFC-Fehler bei Lesen der Karte, bitte erneut versuchen IOB", "NFC IOB")
    } catch (e: Exception) {
        return errorTicketData("NFC-Fehler bei Lesen der Karte, bitte erneut versuchen", e.message)
    } finally {
        Log.d("READ_NFC", "NFC-UNREAD "+ id)
    }
}

/**
 * Returns true only when the SAM delivers a non-empty challenge. Any exception gives false.
 */
fun unLockCard(transceiveFunction: (ByteArray) -> APDUResponse):Boolean {
    try {
        val challenge = SamHandler.readSamChallenge()
        if (challenge.size > 0)
            {
                return true;
            }
    } catch (e : Exception) {
        return false;
    }
    return false;
}

/**
 * Checks one entitlement between card and SAM. It selects the application and parses its response,
 * gets a challenge from the SAM and sends it to the card for entilementNr. It then passes the
 * hashes from the card's answer, with the product identifier, to SamHandler.checkEntitlement.
 * Finally it selects the application again and sends the closing command. Returns false as soon as
 * a checked status word is not 0x90 or the SAM gives no challenge.
 */
@Throws(CloneNotSupportedException::class)
fun checkEntitlementWithSam(
    transceiveFunction: (ByteArray) -> APDUResponse,
    entilementNr: Int,
    prodkeyOrgid: String,
    entitlementIDproductID: ByteArray,
    lockFlag: Boolean): Boolean {
    var response = transceiveFunction(readApplication)
    if (response.sw1 != 0x90) return false // no application

    val challenge = SamHandler.readSamChallenge()
    if (challenge.size <= 0) return false // no challenge can be received from sam

    val parsedentitlementszertifikat = ParsingData(response.data)
    skip(parsedentitlementszertifikat, 8);
    // This is the length byte of the following field. For 0x81 or 0x82, one or two more bytes are
    // skipped, so the next read lands on the six bytes kept as b.
    val lengthstampOrgId = nextUInt(parsedentitlementszertifikat, 1)
    if (lengthstampOrgId == 0x81.toUInt()) {
        skip(parsedentitlementszertifikat, 1);
    }
    if (lengthstampOrgId == 0x82.toUInt()) {
        skip(parsedentitlementszertifikat, 2);
    }
    val b = nextHexString(parsedentitlementszertifikat, 6);

    skip(parsedentitlementszertifikat, 44);

    // The entitlement number is written in decimal and padded to two digits. For example, 3 gives
    // "030A8008", so the command is "805400030A8008" followed by the challenge and a trailing 00.
    val datastring = entilementNr.toString().padStart(2, '0')+"0A8008"
    response = transceiveFunction(("805400" + datastring).hexStringToByteArray() + challenge + "00".hexStringToByteArray())
    if (response.sw1 != 0x90) return false

    val parsedentitlementszertifikat2 = ParsingData(response.data)
    skip(parsedentitlementszertifikat2, 2);
    val smKeyHash = nextHexString(parsedentitlementszertifikat2, 8);
    skip(parsedentitlementszertifikat2, 1);
    // The cert hash and the entitlement hash are each preceded by a one-byte length that sets how
    // many bytes are read.
    val certHash = nextHexString(parsedentitlementszertifikat2, nextUInt(parsedentitlementszertifikat2, 1).toInt());
    skip(parsedentitlementszertifikat2, 1);
    val entHashlength = nextUInt(parsedentitlementszertifikat2, 1);
    val entHash = nextHexString(parsedentitlementszertifikat2, entHashlength.toInt())

    val prodUUID = "000000000000000000"
    // prodUUID starts with six zeros, so the identifier is b followed by the hex of
    // entitlementIDproductID.
    val smseidentitlmentProdID =
        if (prodUUID.startsWith("000000")) {
            b + entitlementIDproductID.toHex()
        }else prodUUID
    SamHandler.checkEntitlement(smKeyHash, smseidentitlmentProdID, certHash, entHash, prodkeyOrgid)

    transceiveFunction(readApplication)
    if (transceiveFunction(readApplication).sw1 != 0x90) return false // no application

    val lockStateDummy = "0000000000000000";
    // Uses the same command header as the challenge step, with eight zero bytes in place of the
    // challenge.
    val samResponse = transceiveFunction(("805400" + datastring).hexStringToByteArray() + lockStateDummy.hexStringToByteArray() + "00".hexStringToByteArray());
    if (samResponse.sw1 != 0x90) {
        return false; // keine Bestätigung erhalten;
    }
    return true;
}

/**
 * Reads the SAM id, the transaction counter and a challenge. Returns true when the challenge is
 * non-empty.
 */
@Throws(CloneNotSupportedException::class)
fun lockEntitlementWithSam(
    transceiveFunction: (ByteArray) -> APDUResponse,
    entilementNr: Int,
    pvOrgid: String,
    entitlementIDproductID: String
): Boolean {
        SamHandler.readSamID();
        SamHandler.readTransactionCounter();

        val challenge = SamHandler.readSamChallenge()
        if (challenge.size <= 0) {
            return false; // keine challenge
        }
        return true

}
