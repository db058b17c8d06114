/*
 * Reads a handy-ticket barcode. It checks a three-byte identifier, steps over the header, and
 * RSA-decrypts a fixed 128-byte block with a built-in public key. It then reads fixed-width fields
 * from the plaintext. Those fields fill a ParsedEntitlement, which is returned in ETicketData
 * together with the Base64 of the decrypted block. Each ParsingData call advances a cursor, so the
 * reads must stay in this order. A wrong identifier gives null, and errors from the decryption
 * step propagate to the caller.
 */
package de.telbezo.eTicketVerification.parse.vdv_ka

import de.telbezo.eTicketVerification.parse.ParsingData
import de.telbezo.eTicketVerification.parse.datatypes.ETicketData
import de.telbezo.eTicketVerification.parse.datatypes.Entitlement
import de.telbezo.eTicketVerification.parse.datatypes.ParsedEntitlement
import de.telbezo.eTicketVerification.parse.datatypes.TicketStatus
import de.telbezo.eTicketVerification.parse.datatypes.ValidityLevel
import de.telbezo.eTicketVerification.parse.nextBytes
import de.telbezo.eTicketVerification.parse.nextString
import de.telbezo.eTicketVerification.parse.nextUInt
import de.telbezo.eTicketVerification.parse.skip
import de.telbezo.eTicketVerification.parse.util.nextDateTimeCompact

import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

@Throws(
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    InvalidKeySpecException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class
)
/**
 * The header is 3 + 1 + 1 + 3 = 8 bytes, so the encrypted block starts 8 bytes after the initial
 * cursor. Product id and file version are read only to move past them.
 */
fun ParsingData.parseHandyTicket(readAssetBytes: (fileName: String) -> ByteArray): ETicketData? {
    // Feste Herstelleridentifikation (3 Bytes)
    val fhi = nextUInt(3)
    // At this point the cursor has already moved 3 bytes.
    if (fhi != HandyTicketFHI) return null
    // Produktidentifikation (1 Byte)
    nextUInt(1)
    // Dateiversion (1 Byte)
    nextUInt(1)
    // Padding (3 Bytes)
    skip(3)

    // Verschlüsselter Ticketblock (128 Bytes), wird mit dem öffentlichen Schlüssel entschlüsselt
    val ecdaResult = decryptWithPublicKey(nextBytes(128))
    // The plaintext gets its own ParsingData, so field offsets count from the start of the
    // decrypted block and not from the outer cursor.
    val ecdaResultParseData = ParsingData(ecdaResult)
    ecdaResultParseData.skip(22)

    // After the 22 skipped bytes, the passenger type takes offsets 22–23, the ticket code 24–25,
    // the product code 26–27 and the codeword 28–32.
    val passengerTypeCode = ecdaResultParseData.nextUInt(2)
    val ticketCode = ecdaResultParseData.nextUInt(2)
    val productCode = ecdaResultParseData.nextUInt(2)
    val codeword = ecdaResultParseData.nextString(5)

    // Auftragskennzeichen (40)
    val auftragsKennzeichen = ecdaResultParseData.nextString(40)

    // Datum und Uhrzeit der Ticketerstellung (7)
    val ticketDatum = ecdaResultParseData.nextDateTimeCompact()

    // Gültigkeitsbereich Start Datum und Uhrzeit (7)
    val gueltigkeitsBeginn = ecdaResultParseData.nextDateTimeCompact()

    // Gültigkeitsbereich Ende Datum und Uhrzeit (7)
    val gueltigkeitsEnde = ecdaResultParseData.nextDateTimeCompact()

    // Startort (15)
    val startOrt = ecdaResultParseData.nextString(15)

    // Zielort (15)
    val zielOrt = ecdaResultParseData.nextString(15)

    // Alterskategorie (1)
    val alter = ecdaResultParseData.nextUInt(1)

    // These two single characters and the following 4 bytes are read only to reach the foreign
    // identification number.
    ecdaResultParseData.nextString(1)
    ecdaResultParseData.nextString(1)
    ecdaResultParseData.skip(4)

    // Fremd Identifizierungsnummer (4)
    val fremdIdentNummer = ecdaResultParseData.nextUInt(4).toInt()

    // This last character is consumed but not kept.
    ecdaResultParseData.nextString(1)

    // For example, age category 3 and codeword "ABCDE" give " Alter: 3    Codeword: ABCDE".
    val additionalInfo = " Alter: $alter    Codeword: $codeword"

    // The arguments are positional. The ticket code fills three slots, and "BARCODE",
    // "HANDYTICKET" and "7" are fixed. The validity level is set to VALID here without comparing
    // the start and end dates.
    val entitlement: Entitlement = ParsedEntitlement(
        productCode.toString(),
        gueltigkeitsBeginn,
        gueltigkeitsEnde,
        "",
        fremdIdentNummer.toString(),
        null,
        "BARCODE",
        "HANDYTICKET",
        passengerTypeCode.toString(),
        ticketCode.toString(),
        ticketCode.toString(),
        "",
        "",
        startOrt,
        zielOrt,
        auftragsKennzeichen,
        additionalInfo,
        ticketCode.toString(),
        null,
        ticketDatum,
        "7",
        ValidityLevel.VALID
    )

    // The stored raw data is the Base64 of the bytes held by the decrypted block's ParsingData,
    // not of the encrypted input.
    return ETicketData(
        entitlement,
        TicketStatus(),
        Base64.getEncoder().encodeToString(ecdaResultParseData.bytes)
    )
}

/**
 * This value is compared with the first three input bytes, read as one unsigned integer.
 */
private const val HandyTicketFHI = 0x485423u

@Throws(
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    InvalidKeySpecException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class
)
/**
 * Strips the PEM header and footer and all whitespace from the embedded key text, then
 * Base64-decodes what remains as an X.509 SubjectPublicKeyInfo. It builds an RSA public key from
 * that and runs a raw RSA operation without padding in decrypt mode. The raw result is returned.
 */
fun decryptWithPublicKey(encryptedData: ByteArray): ByteArray {
    // RSA public key used to decrypt the ticket block
    val publicKeyPEM = """
-----BEGIN PUBLIC KEY-----
    MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCOwjxa2DwLWnTwJPNKSLRkqYfz
    UJRW/fthdJXSj3yIkbrEtT9qC/CDLH/YcffVR+LqzJiAbQ2yZIrw8YiPnHih0+Cp
    lY66a9b6QFLfQJywHeuwlhC4MM+gq4DWrdHM5KnjXRtsKJ6cLBSoe7Ay9HrFUTEL
    daIT53zD9vgUTaiEVwIDAQAB
    -----END PUBLIC KEY-----
""".trimIndent().replace("-----BEGIN PUBLIC KEY-----", "").replace(
        "-----END PUBLIC KEY-----",
        ""
    ).replace("\\s".toRegex(), "")

    // trimIndent leaves four spaces in front of the body lines because the BEGIN line has no
    // indent. The basic Base64 decoder rejects such characters, which is why the regex above
    // removes every whitespace character.
    val decodedKey = Base64.getDecoder().decode(publicKeyPEM)
    val publicKeySpec = X509EncodedKeySpec(decodedKey)
    val keyFactory = KeyFactory.getInstance("RSA")
    // This throws InvalidKeySpecException if the decoded bytes are not a valid X.509 key encoding.
    val publicKey = keyFactory.generatePublic(publicKeySpec)
    // Create a Cipher instance with "RSA/ECB/nopadding"
    val cipher = Cipher.getInstance("RSA/ECB/nopadding")

    // Initialize the Cipher for decryption using the public key
    cipher.init(Cipher.DECRYPT_MODE, publicKey)

    // Decrypt the data
    val decryptedData = cipher.doFinal(encryptedData)

    return decryptedData
}


private const val SAM_MODULUS_OFFSET = 39
private const val SAM_MODULUS_LENGTH = 128
private const val SAM_MODULUS_END = SAM_MODULUS_OFFSET + SAM_MODULUS_LENGTH

private const val SAM_EXPONENT_PART_1_OFFSET = SAM_MODULUS_END
private const val SAM_EXPONENT_PART_1_LENGTH = 3
private const val SAM_EXPONENT_PART_1_END = SAM_EXPONENT_PART_1_OFFSET + SAM_EXPONENT_PART_1_LENGTH
