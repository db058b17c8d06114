package de.telbezo.eTicketVerification.parse.vdv_ka

import java.math.BigInteger

import org.bouncycastle.crypto.digests.SHA1Digest
import org.bouncycastle.crypto.engines.RSAEngine
import org.bouncycastle.crypto.params.RSAKeyParameters
import org.bouncycastle.crypto.signers.ISO9796d2Signer

/*
* Recovers the message of an ISO 9796-2 signature (RSA, SHA-1, implicit trailer)
* with the given public key. Returns null if the recovery fails.
*/
fun ByteArray.decryptISO9796d2(publicKeyModulus: ByteArray, publicKeyExponent: ByteArray): ByteArray? {
    // ISO9796 Signatur verification/recovery
    val engine = ISO9796d2Signer(RSAEngine(), SHA1Digest(), true)
    val pubkeyParams = RSAKeyParameters(
        false,
        BigInteger(1, publicKeyModulus), BigInteger(1, publicKeyExponent)
    )
    engine.init(false, pubkeyParams)
    try {
        engine.updateWithRecoveredMessage(this)
        val recoveredData = engine.recoveredMessage
        return recoveredData


    } catch (e: Exception) {
        return null
    }
}
