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
 * CA reference. PROD and TEST have their own tables.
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
        val curvePointA = mapOf(
            "01SAMPLE01" to
                "3076301006072a8648ce3d020106052b8104002203620004bebb98844a720b0dd9442867a0ddbc92e941e88472901346" +
                "fcab5c876cc30bd146b13286a9f87c9938ca2cbb1998f91ed5b182a7652d0f43d09bd9840dbdb269dfee9db3b934c6fa" +
                "7b92d6876f93957886a61193768178fecaa56ae819a6fab6"
        )

        // EC sub-CA keys, TEST
        val curvePointB = mapOf(
            "01SAMPLE02" to
                "3076301006072a8648ce3d020106052b81040022036200041d906d78c3a5d6a1ea17d7c7d0a7d0453d9b9185debf6936" +
                "50a67d989b3796c0ea3eef6956cfcdabc9cd1d779a12a18a659df274defc261a52a4fb795f5e9a10729105ad43260c98" +
                "93e2bceda52f59186e432f845b9d3b91977777b717167f59"
        )

        // RSA sub-CA keys, PROD
        val pointParams = mapOf(
            "110001" to Pair(
                "b6fb5cbf370b37f7e02a34573851e838235aebcf619bb1fabbf25dcc2df666f4e2307ac150e1be1d2325290ac96d398f" +
                "47afd3fd733575e2e464a07a203c46bcdcf5b5aa040375aa3d1d2770825da09acebe3102243d9ed28c71bc4e03666af8" +
                "f4240e4f3710927de9eefb187800e091be81fa891c956d3e468edef76b91b82a3e951bb4ca2e9de7f1c6d64afa429e59" +
                "cde56885a517425a546ffc2c4d4476a31202b7a97680f6c8da39d50e631f4f2fc25986e63fa4360183fe1726d84c1e71",
                "010001"
            )
        )

        // RSA sub-CA keys, TEST
        val curveCoefficients = mapOf(
            "140001" to Pair(
                "d92219cf1afdaa3b25177d29aaf0fb834046a591091eb8a24d6b259311404673751f76956b435c24b5e78dcd5f7eca58" +
                "9e2a24b162c856d57edd1ebd603a6b33e3bde2a082e6ec9ca02d5143abffb5fdc9ad27ee820f3219e977c339e8df2073" +
                "ab663cd034e830416ebc51efc47a7fd9649a91952cd38f254a9cc558527f5b0425bff93fc10b946d3f2d1cca73d023ff" +
                "10c95be7701e6f38af6e8a10b7375a2bd4455b9145e6e804d7a9fafcc5b1681921d9b77f35133a49caebbb60b09b75f1",
                "010001"
            )
        )
    }
}
