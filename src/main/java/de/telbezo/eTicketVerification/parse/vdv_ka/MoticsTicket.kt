/*
 * Verifies a Motics container and then parses its inner VDV-KA payload into ticket data. After
 * checking the container tag, it collects the top-level TLV entries into a map keyed by tag. The
 * last three bytes of the 0x77 payload select a production or a test verifier. The container is
 * then authenticated either by challenge or by timestamp, and the static entitlement signature is
 * checked over the 0x77 contents taken from the ASN.1 structure. Only after both checks pass does
 * parseVDVKATicket run, with an SCE id taken from authentication or, as a fallback, from the 0x21
 * certificate. Verification failures return errorTicketData instead of throwing.
 */
package de.telbezo.eTicketVerification.parse.vdv_ka

import de.telbezo.eTicket.data.parse.vdv_ka.nextVdvLengthTag
import de.telbezo.eTicketVerification.parse.ParsingData
import de.telbezo.eTicketVerification.parse.datatypes.ETicketData
import de.telbezo.eTicketVerification.parse.datatypes.ParsedEntitlement
import de.telbezo.eTicketVerification.parse.datatypes.errorTicketData
import de.telbezo.eTicketVerification.parse.hasFinishedParsing
import de.telbezo.eTicketVerification.parse.nextBytes
import de.telbezo.eTicketVerification.parse.nextTLVEntry
import de.telbezo.eTicketVerification.parse.nextUInt
import de.telbezo.eTicketVerification.parse.skip
import de.telbezo.eTicketVerification.parse.util.fromBCDToDecimal
import de.cydenor.etmoverification.api.MoticsVerificationEnvironment
import de.cydenor.etmoverification.api.MoticsVerificationFactory
import de.cydenor.etmoverification.api.error.MoticsSequenceTagException

import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.BERTags
import org.bouncycastle.asn1.DLApplicationSpecific

/**
 * Returns null only for a wrong container tag. readAssetBytes is passed through unchanged to
 * parseVDVKATicket.
 */
fun ParsingData.parseMoticsTicket(readAssetBytes: (fileName: String) -> ByteArray): ETicketData? {
    // Container tag
    val containerIdentifier = nextUInt(2)
    if (containerIdentifier != 0x7F70u) {
        // wrong content
        return null
    }
    // The declared length is read but not used; the loop below runs until the data ends.
    nextVdvLengthTag()

    // If a tag occurs twice, the later value overwrites the earlier one. The loop also stops as
    // soon as nextTLVEntry returns null.
    val tlvMap = mutableMapOf<UInt, ByteArray>()
    while (!hasFinishedParsing) {
        val (tag, value) = nextTLVEntry() ?: break
        tlvMap[tag] = value
    }

    val ticketAuthData = tlvMap[0x71u]
    val ticketAuthSignature = tlvMap[0x72u]
    val challenge = tlvMap[0x74u]
    val timestampData = tlvMap[0x75u]
    val toleranceData = tlvMap[0x76u]
    val kaPayload = tlvMap[0x77u]
    val extensionData = tlvMap[0x78u]
    val certSCE = tlvMap[0x21u]
    val token = tlvMap[0x06u]
    // tolerance for the timestamp check in seconds
    val tolerance = if (toleranceData != null) toleranceData.toUInt() else 30u
    val timestamp = if (timestampData != null && timestampData.size >= 4) {
        ((timestampData[0].toLong() and 0xFF) shl 24) or
                ((timestampData[1].toLong() and 0xFF) shl 16) or
                ((timestampData[2].toLong() and 0xFF) shl 8) or
                (timestampData[3].toLong() and 0xFF)
    } else {
        null
    }

    // The last three payload bytes go through fromBCDToDecimal. A decoded 119999 or 120000 selects
    // PROD, while 120001 selects TEST.
    val isProductionCa = kaPayload!!.sliceArray(kaPayload.size - 3..<kaPayload.size).fromBCDToDecimal() <= 120000
    val moticsVerification = if (isProductionCa) {
        println("Verifier Motics Prod")
        MoticsVerificationFactory.getMoticsVerification(MoticsVerificationEnvironment.PROD)
    } else {
        println("Verifier Motics Test")
        MoticsVerificationFactory.getMoticsVerification(MoticsVerificationEnvironment.TEST)
    }

    // A challenge, when present, is passed as a single-element array; otherwise the timestamp
    // check runs. Any exception from either path becomes an errorTicketData carrying the
    // exception's message.
    val sceId = try {
        if (challenge != null) {
            moticsVerification.verifyAuthenticationDataByChallenge(this.bytes, arrayOf(challenge))
        } else {
            val result = moticsVerification.verifyAuthenticationDataByTimestamp(this.bytes)
            val timestampSceId = result.sceId
            // The tolerance comes from tag 0x76 as a big-endian 2- or 4-byte value, and is 30 when
            // that tag is absent. The ticket is rejected only when the difference is below minus
            // the tolerance. With 30, a difference of -31 gives -1 and is rejected, -30 gives 0
            // and passes, and positive differences always pass. This return leaves the whole
            // function.
            if (result.timeDifferenceInSeconds + tolerance.toInt() < 0) {
                return errorTicketData(
                    "Motics Timestamp ungültig",
                    "Motics Timestamp ungültig bitte erneut versuchen"
                )
            }
            timestampSceId
        }
    } catch (e: Exception) {
        logException(e)
        return errorTicketData("Motics Fehler", e.message)
    }

    // A failure in getSTEData surfaces as an IllegalArgumentException, and a rejected signature
    // surfaces as whatever the verifier throws. Both are caught here and reported as "Motics
    // Entitlement Fehler".
    val entitlementData = try {
        val result = moticsVerification.verifySignatureStaticEntitlementData(
            getSTEData(this.bytes)
        )
        result.eov
        result.entitlementData
    } catch (e: Exception) {
        logException(e)
        return errorTicketData("Motics Entitlement Fehler", e.message)
    }


    // When the authentication result carries no SCE id, it is read from the 0x21 certificate
    // instead.
    val sceIdbytes = sceId ?: getSceIDfromCertificate(certSCE!!)
    // A new ParsingData over the 0x77 value makes payload offsets independent of the container
    // cursor.
    val ticketData = ParsingData(kaPayload).parseVDVKATicket(readAssetBytes, sceIdbytes)
    // Only the first entitlement gets the newline appended, and only when it is a
    // ParsedEntitlement.
    ticketData?.entitlements?.get(0)?.let { entitlement ->
        if (entitlement is ParsedEntitlement) {
            entitlement.additionalInfo += "\n"
        }
    }
    return ticketData
}


// Function to extract STE data from a signature object
private fun getSTEData(container: ByteArray): ByteArray {
    return try {
        // The container must decode as one application-specific object that wraps a SEQUENCE. The
        // result is the content of the element with application tag 0x77. Any failure, including a
        // failed cast, is rethrown as IllegalArgumentException with a fixed message.
        val innerTicketObject = (ASN1InputStream(container).readObject() as DLApplicationSpecific)
            .getObject(BERTags.SEQUENCE) as ASN1Sequence
        getObjectWithTag(0x77, innerTicketObject).contents
    } catch (e: Exception) {
        logException(e)
        throw IllegalArgumentException("ContentValues: Container could not be parsed")
    }
}

private fun getSceIDfromCertificate(sceCertificate: ByteArray): ByteArray {
    val data = ParsingData(sceCertificate)
    data.skip(6)
    // The 3 bytes skipped next are counted in the length. For example, a length of 11 leaves 8
    // bytes for the SCE id.
    val sceIdLength = data.nextVdvLengthTag() - 3
    data.skip(3)
    return data.nextBytes(sceIdLength)
}

/**
 * Returns the first sequence element whose primitive is application-specific with the given tag. A
 * missing tag and any other error both end up as MoticsSequenceTagException with a
 * "ContentValues:" prefix.
 */
@Throws(MoticsSequenceTagException::class)
private fun getObjectWithTag(tag: Int, sequence: ASN1Sequence): DLApplicationSpecific =
    try {
        (sequence.firstOrNull {
            val asn1Object = it.toASN1Primitive()
            asn1Object is DLApplicationSpecific && asn1Object.applicationTag == tag
        }
            ?: throw MoticsSequenceTagException("Tag $tag not found in sequence")).toASN1Primitive() as DLApplicationSpecific
    } catch (e: Exception) {
        throw MoticsSequenceTagException("ContentValues: ${e.message}")
    }

/**
 * Folds the bytes in big-endian order. For example, [0x00, 0x1E] gives 30 and [0x01, 0x02, 0x03,
 * 0x04] gives 0x01020304. Any length other than 2 or 4 makes require throw
 * IllegalArgumentException.
 */
fun ByteArray.toUInt(): UInt {
    require(this.size == 2 || this.size == 4) { "ByteArray must have a length of 2 or 4 bytes." }
    return this.fold(0u) { acc, byte -> (acc shl 8) or (byte.toUInt() and 0xFFu) }
}


// Exceptions are currently not reported
private fun logException(e: Exception) {
}
