/*
 * Looks up the signing key for a RICS code and key id. If the key's algorithm name is in the
 * supported table, it decodes the Base64 key text and parses it as an X.509 certificate to reach
 * the public key.
 */
package de.telbezo.eTicketVerification.parse.uic.v9189Deprecated

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.cert.CertificateFactory
import org.bouncycastle.util.encoders.Base64

/**
 * Maps algorithm names as they appear in the key entry's signatureAlgorithm text to Java signature
 * algorithm names.
 */
private val ENCRYPTION_ALGORITHMS = mapOf(
    "SHA256withDSA(2048,256)" to "SHA256withDSA"
)

fun ByteArray.decrypt(
    readAsset: (assetName: String, consumer: (InputStream) -> Unit) -> Unit,
    ricsCode: String,
    signatureKeyId: String,
    signatureR: ByteArray,
    signatureS: ByteArray
): ByteArray? {
    val keyInformation = readKeyInformation(readAsset, ricsCode, signatureKeyId)

    if(keyInformation != null && ENCRYPTION_ALGORITHMS[keyInformation.algorithm] != null) {
        val factory = CertificateFactory.getInstance("X.509")
        val cert = factory.generateCertificate(
            ByteArrayInputStream(Base64.decode(keyInformation.publicKey))
        )

        val publicKey = cert.publicKey
    }

    return null
}
