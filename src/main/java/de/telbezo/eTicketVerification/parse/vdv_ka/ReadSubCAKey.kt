/*
 * Resolves the RSA public key (modulus and exponent) of the sub-CA that signed a ticket's SAM
 * certificate. Ids 130001..139999 are answered from the built-in table in level1Cas without
 * reading any asset. Any other id loads the sub-CA certificate asset and one of two root
 * certificates. It recovers the sub-CA signature block with the root key, then splices the modulus
 * from that block and the certificate's trailing bytes. The caller passes readAssetBytes, so this
 * code never opens files itself, and a null result means the signature could not be recovered.
 */
package de.telbezo.eTicketVerification.parse.vdv_ka

import de.telbezo.eTicketVerification.parse.util.hexStringToByteArray

/**
 * Byte positions inside the root certificate, with exclusive ends: the modulus is bytes 51..298
 * (end 299) and the exponent bytes 299..302 (end 303).
 */
private const val ROOT_CA_MODULUS_OFFSET = 51
private const val ROOT_CA_MODULUS_LENGTH = 248
private const val ROOT_CA_MODULUS_END =
    ROOT_CA_MODULUS_OFFSET + ROOT_CA_MODULUS_LENGTH
private const val ROOT_CA_EXPONENT_OFFSET = 299
private const val ROOT_CA_EXPONENT_LENGTH = 4
private const val ROOT_CA_EXPONENT_END =
    ROOT_CA_EXPONENT_OFFSET + ROOT_CA_EXPONENT_LENGTH
/**
 * The signature block in the sub-CA certificate covers bytes 9..256 (end 257), the same 248 bytes
 * as the root modulus.
 */
private const val SUB_CA_SIGNATURE_OFFSET = 9
private const val SUB_CA_SIGNATURE_LENGTH = 248
private const val SUB_CA_SIGNATURE_END =
    SUB_CA_SIGNATURE_OFFSET + SUB_CA_SIGNATURE_LENGTH
/**
 * The sub-CA modulus is 187 bytes taken from the recovered block (39..225) plus 5 bytes taken from
 * the certificate itself (260..264), giving 192 bytes in total.
 */
private const val SUB_CA_MODULUS_PART_1_OFFSET = 39
private const val SUB_CA_MODULUS_PART_1_LENGTH = 187
private const val SUB_CA_MODULUS_PART_1_END =
    SUB_CA_MODULUS_PART_1_OFFSET + SUB_CA_MODULUS_PART_1_LENGTH
private const val SUB_CA_MODULUS_PART_2_OFFSET = 260
private const val SUB_CA_MODULUS_PART_2_LENGTH = 5
private const val SUB_CA_MODULUS_PART_2_END =
    SUB_CA_MODULUS_PART_2_OFFSET + SUB_CA_MODULUS_PART_2_LENGTH
private const val SUB_CA_EXPONENT_OFFSET = 265
private const val SUB_CA_EXPONENT_LENGTH = 4
private const val SUB_CA_EXPONENT_END =
    SUB_CA_EXPONENT_OFFSET + SUB_CA_EXPONENT_LENGTH

fun readSubCAKey(
    readAssetBytes: (String) -> ByteArray,
    subCAId: Int,
): Pair<ByteArray, ByteArray>? {
    // This check comes before any asset read, so table ids never need a certificate file.
    if (subCAId in 130001..139999) {
        return level1Cas(subCAId)
    }
    val subCAcv = readAssetBytes("SUB${subCAId}.CV")
    // Ids above 120000 use the first root file and all others the second, so 120001 picks the
    // first root and 120000 the second.
    val rootCA =
        if (subCAId > 120000) readAssetBytes("ROOT180306.CV") else readAssetBytes("ROOT100106.CV")
    // copyOfRange throws IndexOutOfBoundsException when the root file is shorter than 303 bytes.
    val rootCAModulus = rootCA.copyOfRange(ROOT_CA_MODULUS_OFFSET, ROOT_CA_MODULUS_END)
    val rootCAExponent = rootCA.copyOfRange(ROOT_CA_EXPONENT_OFFSET, ROOT_CA_EXPONENT_END)
    val subCAMd = subCAcv.copyOfRange(SUB_CA_SIGNATURE_OFFSET, SUB_CA_SIGNATURE_END).decryptISO9796d2(
        rootCAModulus, rootCAExponent
    )
    if (subCAMd == null) return null
    // The order of concatenation matters: the recovered part comes first, followed by the
    // certificate part.
    val subCAModulus =
        subCAMd.copyOfRange(
            SUB_CA_MODULUS_PART_1_OFFSET,
            SUB_CA_MODULUS_PART_1_END
        ) + subCAcv.copyOfRange(SUB_CA_MODULUS_PART_2_OFFSET, SUB_CA_MODULUS_PART_2_END)
    val subCAExponent = subCAcv.copyOfRange(SUB_CA_EXPONENT_OFFSET, SUB_CA_EXPONENT_END)
    return Pair(subCAModulus, subCAExponent)
}

// public RSA keys of the level 1 CAs; unknown ids get an empty modulus
fun level1Cas(subCAId: Int): Pair<ByteArray, ByteArray> {
    // Only two ids have entries. Any other id in 130001..139999 falls to null here and ends up as
    // an empty modulus.
    val modulusHex = when (subCAId) {
        130218 -> "c2 6c f3 63 3d 37 26 d8 2d 16 5c 55 0d 21 e4 8e a0 22 8f ba bc bd df 74 94 ac 71 e2 c3 37 74 a1 4e 4e be a0 b8 ed d9 99 ac d6 c9 5e 65 24 8a 15 a3 d0 47 af 70 89 79 1d bf 89 f3 2f dd d8 f4 5d 0f 70 90 66 ac 4a e5 dd 80 72 e5 ff d8 c6 7f 14 fd 14 0a 75 08 b2 6c 77 11 cd cc 21 1c 83 82 f8 e9 f2 65 3e 1c 1f 12 3c 74 07 35 14 c7 96 a1 b0 49 19 97 2c 04 98 66 39 fb c1 a3 7c 7a 21 fe db b6 62 56 bc 58 59 bd 5c 59 1c b6 89 b2 68 63 4c 77 f5 3f f6 42 fc 63 e9 7a 0d 21 85 56 23 7e f5 8d 21 31 03 28 dd 1f 92 68 04 68 d4 e9 4c 9f b4 5c 27 f8 47 ec 46 2f 55 66 9c ca b9 50 97 c8 fd"
        130222 -> "83 cd 77 19 1b 00 f8 83 34 de 60 59 54 da 8f 77 b1 b9 97 67 9c 5b 27 20 a3 64 01 11 d5 c3 f7 9b bf c7 d3 be 25 15 52 3c d0 dd 92 9d dc 14 1d 3e 20 30 3d b3 14 36 5b 45 94 a1 de 17 6e b7 b2 f8 82 0e 77 64 a5 08 c0 45 5b ef 18 b0 b9 01 04 46 41 b5 9e 5b 27 a0 ac 5e 1a 4e 70 4d a3 2d 80 33 ae a0 e4 1c b2 f4 a9 48 9e 49 e6 39 ad 1b ed c9 3e dd 9f 34 a9 08 6c af c8 95 40 cb 61 fc 9f 22 1c 57 5f 69 e9 d5 7e 6f ca 35 9e a3 aa 8a 28 9d f1 a2 51 7e 94 2b 9c aa 0d 39 25 28 da c4 21 79 95 98 f2 1f 30 80 d5 d6 e1 60 54 24 d3 0d 18 b8 f4 49 7b b6 c0 cb 43 a5 17 d6 d8 13 5e 95 c0 17"
        else -> null
    }
    // Spaces are stripped and each pair of hex digits becomes one byte. For example, "0a ff"
    // becomes "0aff", then ["0a", "ff"], then 10 and 255, and 255 is stored as the signed byte -1.
    val modulus = modulusHex?.run {
        replace(" ", "")
            .chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()
    }
    // Every table id gets this same fixed exponent, regardless of which modulus is returned.
    val exponentHex = "010001"
    val modulusArray: ByteArray = modulus ?: ByteArray(0)
    val exponentArray: ByteArray = exponentHex.hexStringToByteArray()
    return Pair(modulusArray, exponentArray)
}
