package unnamed

import java.math.BigInteger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.RSAPublicKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * Public keys of the sub-CAs. EC keys sign SCE certificates (SHA384withECDSA), looked up by the
 * certificate's authority reference: its first byte in hex and the rest as text. RSA keys sign SAM
 * certificates in VDV-KA static barcodes, looked up by the last three bytes (hex) of the barcode's
 * CA reference; they are the keys of the sub-CA certificates SUB<id>.CV in the assets. PROD and
 * TEST have their own tables.
 *
 * The keys below are sample keys made for this project, not the issuers' keys; an operator puts
 * the real ones in their place.
 */
class PublicKeyParser private constructor() {
    // X.509 SubjectPublicKeyInfo (DER, hex); null when absent or unusable
    fun parseEcPublicKey(encodedHex: String?): PublicKey? = try {
        encodedHex?.let {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(NatHelper.fromHexString(it)))
        }
    } catch (e: Exception) {
        Logger.err("PublicKeyParser", e.message ?: e.toString())
        null
    }

    // Modulus and public exponent (hex); null when absent or unusable
    fun parseRsaPublicKey(modulusAndExponent: Pair<String, String>?): PublicKey? = try {
        modulusAndExponent?.let { (modulus, exponent) ->
            KeyFactory.getInstance("RSA")
                .generatePublic(RSAPublicKeySpec(BigInteger(modulus, 16), BigInteger(exponent, 16)))
        }
    } catch (e: Exception) {
        Logger.err("PublicKeyParser", e.message ?: e.toString())
        null
    }

    companion object {
        val INSTANCE = PublicKeyParser()

        // EC sub-CA keys, PROD
        val ecSubCaKeysProd = mapOf(
            "01SAMPLE01" to
                "3076301006072a8648ce3d020106052b8104002203620004bebb98844a720b0dd9442867a0ddbc92e941e88472901346" +
                "fcab5c876cc30bd146b13286a9f87c9938ca2cbb1998f91ed5b182a7652d0f43d09bd9840dbdb269dfee9db3b934c6fa" +
                "7b92d6876f93957886a61193768178fecaa56ae819a6fab6"
        )

        // EC sub-CA keys, TEST
        val ecSubCaKeysTest = mapOf(
            "01SAMPLE02" to
                "3076301006072a8648ce3d020106052b81040022036200041d906d78c3a5d6a1ea17d7c7d0a7d0453d9b9185debf6936" +
                "50a67d989b3796c0ea3eef6956cfcdabc9cd1d779a12a18a659df274defc261a52a4fb795f5e9a10729105ad43260c98" +
                "93e2bceda52f59186e432f845b9d3b91977777b717167f59"
        )

        // RSA sub-CA keys, PROD
        val rsaSubCaKeysProd = mapOf(
            "110001" to Pair(
                "ba07473dc72889533f2ff0a9189adf4ac3d303f34f906a5be8092839119535b74a860f03bceed35e995e69c86a8bec47" +
                "fa033444472f6b833fb7650b55f46d19dcc8dfe5c3e3c86c4cc96763be278dfc7813988d33ff7d72aba7a2e05772700c" +
                "d0c3e587df4ca62a1e0b7d0a6168b252afadd355361c1735f035b47be853d14ecbbd6aa81ac2c9c528ab078c992c079d" +
                "7abc975cba7871657571284b89202bddb32993f321841a668947ed243444e9818ea2d4cad2beba59e811738c71944a35",
                "00010001"
            )
        )

        // RSA sub-CA keys, TEST
        val rsaSubCaKeysTest = mapOf(
            "120001" to Pair(
                "ea78eb287aacb96cb51a03c230bc959afc8ca885a0742e63c27232d81acc373a2d609ac627a54d3702d7033422688d7d" +
                "ea978821ff5751a0645d9bf8088759b89ab5ace3b7a16f04f51f54b301e38a3b00fdcde9b76dc6c9dd40b9818b751bde" +
                "b09013a673f8a519080f1c68dd06b706d59e70d2eb0b29f91458e16fc927cb8ef0ea0b9b09a5d1590f30bfb9bc2d3ad8" +
                "ed22911b42c10ad1c4e3f5220f2dd1a1b72c94388b850481011eb9d18f7b4d237346aed151c77ec2d76adbbc560c8305",
                "00010001"
            )
        )
    }
}
