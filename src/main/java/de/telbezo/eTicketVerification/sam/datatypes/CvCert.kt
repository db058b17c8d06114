package de.telbezo.eTicketVerification.sam.datatypes

import java.io.Serializable

/**
 * A card-verifiable certificate read from the SAM (SFI.CERTAUTH7, SFI.CERTSIG8): its RSA public key is
 * the modulus in tag 81 and the exponent in tag 82 of the key template.
 */
class CvCert(data: ByteArray) : Serializable {
    val modulus: ByteArray = findTlv(data, 0x81) ?: byteArrayOf()
    val exponent: ByteArray = findTlv(data, 0x82) ?: byteArrayOf()

    /** The modulus length in bytes, a leading sign byte 00 not counted. */
    val modulusLength: Int = modulus.dropWhile { it == 0.toByte() }.size
}
