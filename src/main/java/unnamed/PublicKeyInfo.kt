/*
 * Holds curve OID and public key bytes; curveNames maps hex OID strings to curve names.
 */
package unnamed

class PublicKeyInfo(val pukCurveOID: ByteArray, val publicKey: ByteArray) {
    companion object {
        val curveNames = mapOf(Pair("2b2403030208010107", "brainpoolP256r1"), Pair("2a8648ce3d030107", "secp256r1"))
    }
}
