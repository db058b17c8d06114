/*
 * Verifies a signature over a message with the public key of a PEM certificate, read through a
 * caller-supplied asset reader, and reports the outcome as a string. checkUICSignature loads the
 * certificate, turns the signature into DER form through decodeSignature or splitSignature plus
 * encodeToSignature, and then walks a chain of JCA algorithms. A passing check yields the
 * subject's O= value, a false check yields an empty string, and failures yield German message
 * texts. The DER helpers read through ParsingData's own reading position, so each parsing attempt
 * needs its own ParsingData.
 */
package de.telbezo.eTicketVerification.parse.uic

import de.telbezo.eTicketVerification.parse.ParsingData
import de.telbezo.eTicketVerification.parse.nextByte
import de.telbezo.eTicketVerification.parse.nextBytes
import de.telbezo.eTicketVerification.parse.nextUInt
import java.math.BigInteger
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.bouncycastle.util.encoders.Base64

/**
 * A verify call that returns false ends the search at once with an empty string. Only a thrown
 * exception moves on to the next algorithm, so the order of the chain decides which algorithm gets
 * to reject a signature.
 */
fun checkUICSignature(
    readAssetBytes: (String) -> ByteArray,
    ricsCode: String,
    signatureKeyId: String,
    signatureData: ByteArray,
    message: ByteArray,
): String {
    try {
        val signedCert = readX509Certificate("$ricsCode$signatureKeyId.pem", readAssetBytes)

        // DER input is parsed as r and s. Otherwise the raw bytes are split into halves. Both
        // paths end as DER, which the DSA algorithms take; the RSA ones take the raw bytes.
        val derSignature = ParsingData(signatureData).decodeSignature()?.encodeToSignature()
            ?: ParsingData(signatureData).splitSignature().encodeToSignature()

        try {
            // A 50-byte signature tries SHA1withDSA first. If that call throws, the exception is
            // printed and the general chain below runs, starting with SHA256withDSA.
            if (signatureData.size == 50) {
                return if (signedCert.verifySignature(message, derSignature, "SHA1withDSA")) {
                    signedCert.readCertificateOrganization()
                } else {
                    ""
                }
            }
        } catch (e: Exception) {
            print("Signature Exception")
        }

        // Fall back through the other algorithms until one can verify without an exception
        return try {
            if (signedCert.verifySignature(message, derSignature, "SHA256withDSA")) {
                signedCert.readCertificateOrganization()
            } else {
                ""
            }
        } catch (e: Exception) {
            print("Signature Exception")
            try {
                if (signedCert.verifySignature(message, signatureData, "SHA1withRSA")) {
                    signedCert.readCertificateOrganization()
                } else {
                    ""
                }
            } catch (e: Exception) {
                print("Signature Exception")
                try {
                    if (signedCert.verifySignature(message, signatureData, "NONEwithRSA")) {
                        signedCert.readCertificateOrganization()
                    } else {
                        ""
                    }
                } catch (e: Exception) {
                    print("Signature Exception")
                    try {
                        if (signedCert.verifySignature(message, signatureData, "SHA256withRSA")) {
                            signedCert.readCertificateOrganization()
                        } else {
                            ""
                        }
                    } catch (e: Exception) {
                        print("Signature Exception")
                        try {
                            if (signedCert.verifySignature(message, derSignature, "SHA1withDSA")) {
                                signedCert.readCertificateOrganization()
                            } else {
                                ""
                            }
                        } catch (e: Exception) {
                            print("Signature Exception")
                            try {
                                // NONEwithDSA is the last attempt. If it also throws, the caller
                                // gets "Signatur nicht entschlüsselbar" rather than an exception.
                                if (signedCert.verifySignature(message, derSignature, "NONEwithDSA")) {
                                    signedCert.readCertificateOrganization()
                                } else {
                                    ""
                                }
                            } catch (e: Exception) {
                                print("Signature Exception")
                                "Signatur nicht entschlüsselbar"
                            }
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Reached when the asset is missing or cannot be parsed, and also when building
        // derSignature throws, because both happen inside this outer try.
        return "Signatur: $ricsCode$signatureKeyId.pem \nnicht gefunden"
    }
}

/**
 * Takes the text after the first O= in the subject DN up to the next comma. For CN=Key 1,
 * O=Example Transport, C=DE it returns Example Transport; with no O= it returns an empty string.
 */
@Suppress("RegExpRedundantEscape")
private fun X509Certificate.readCertificateOrganization(): String = Regex("O=([^,]+)").find(this.subjectDN.name)?.groupValues?.get(1) ?: ""

/**
 * Removes the PEM armour lines and newlines so that only the Base64 body is left, decodes it and
 * parses the bytes as a single X.509 certificate. A missing asset or bad content throws to
 * checkUICSignature.
 */
private fun readX509Certificate(
    filename: String,
    readAssetBytes: (String) -> ByteArray,
): X509Certificate =
    String(readAssetBytes(filename))
        .replace("-----BEGIN CERTIFICATE-----", "")
        .replace("\n", "")
        .replace("-----END CERTIFICATE-----", "")
        .let {
            Base64.decode(it)
        }.let {
            CertificateFactory.getInstance("X.509").generateCertificate(it.inputStream()) as X509Certificate
        }

/**
 * Each call creates a fresh Signature bound to the certificate's public key. A null algorithm
 * falls back to the certificate's own sigAlgName, though every call in checkUICSignature passes
 * one.
 */
private fun X509Certificate.verifySignature(
    message: ByteArray,
    signature: ByteArray,
    algorithm: String? = null,
): Boolean =
    Signature.getInstance(algorithm ?: sigAlgName).run {
        initVerify(publicKey)
        update(message)
        verify(signature)
    }

private const val INTEGER_TAG = 0x02.toByte()
private const val SEQUENCE_TAG = 0x30.toByte()

/**
 * Builds a DER SEQUENCE of two INTEGERs using single-byte lengths. The added 4 covers the tag and
 * length bytes of both INTEGERs. toByteArray gives the minimal two's-complement form and adds a
 * 0x00 byte when the top bit is set, which DER needs for positive values. For example, a 21-byte r
 * and a 20-byte s give length byte 45 and a 47-byte result.
 */
private fun Pair<BigInteger, BigInteger>.encodeToSignature(): ByteArray {
    val rBytes = first.toByteArray()
    val sBytes = second.toByteArray()

    val sequenceHeader =
        byteArrayOf(
            SEQUENCE_TAG, // Sequence tag
            (rBytes.size + sBytes.size + 4).toByte(),
            INTEGER_TAG, rBytes.size.toByte(),
        ) + rBytes + byteArrayOf(INTEGER_TAG, sBytes.size.toByte())

    return sequenceHeader + sBytes
}

/**
 * Treats the data as r followed by s, each taking half of bytes.size. For 50 bytes that is 25 and
 * 25; with an odd size the last byte is never read. Signum 1 keeps both values non-negative.
 */
fun ParsingData.splitSignature(): Pair<BigInteger, BigInteger> {
    val size = bytes.size / 2

    return Pair(
        BigInteger(1, nextBytes(size)),
        BigInteger(1, nextBytes(size)),
    )
}

/**
 * Returns null when the first byte is not a SEQUENCE tag, when the declared length is below 6, or
 * when either element is not tagged INTEGER. Six is the smallest body that can hold two INTEGERs
 * of one byte each.
 */
fun ParsingData.decodeSignature(): Pair<BigInteger, BigInteger>? {
    val r: BigInteger
    val s: BigInteger

    // SEQUENCE
    val sequenceTag = nextByte()
    if (sequenceTag != SEQUENCE_TAG) {
        return null
    }

    // SEQUENCE Länge
    val sequenceSize = nextUInt(1)
    if (sequenceSize < 6u) {
        return null
    }

    // INTEGER
    r = nextSignatureBigInteger() ?: return null
    s = nextSignatureBigInteger() ?: return null

    return Pair(r, s)
}

private fun ParsingData.nextSignatureBigInteger(): BigInteger? {
    val tag = nextByte()
    if (tag != INTEGER_TAG) {
        return null
    }

    // The length is read as a single byte. Signum 1 makes a leading 0x00 padding byte harmless
    // when the value is rebuilt.
    val length = nextUInt(1)
    return nextBigInteger(length.toInt())
}
private fun ParsingData.nextBigInteger(length: Int) = BigInteger(1, nextBytes(length))
