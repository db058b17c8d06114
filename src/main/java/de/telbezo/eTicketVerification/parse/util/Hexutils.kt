/*
 * Converts between hex text and byte arrays.
 */
package de.telbezo.eTicketVerification.parse.util

fun String.hexStringToByteArray(): ByteArray {
    val len = length
    val data = ByteArray(len / 2)
    var i = 0
    // Two characters form one byte, so "1F" gives 1 shl 4 + 15 = 31. An odd length throws on
    // this[i + 1], and non-hex characters are not rejected.
    while (i < len) {
        data[i / 2] = ((Character.digit(this[i], 16) shl 4)
                + Character.digit(this[i + 1], 16)).toByte()
        i += 2
    }
    return data
}

fun ByteArray.toHexold(): String {
    val hexArray = "0123456789ABCDEF".toCharArray()
    val hexChars = CharArray(size * 2)
    for (j in indices) {
        // Masking drops the sign, so the byte -1 becomes 255 and prints as FF.
        val v = get(j).toInt() and 0xFF
        hexChars[j * 2] = hexArray[v ushr 4]
        hexChars[j * 2 + 1] = hexArray[v and 0x0F]
    }
    return String(hexChars)
}

fun ByteArray.toHex() : String {
    return this.joinToString("") { "%02X".format(it) }
}

fun ByteArray.toHexwithSpace() : String {
    return this.joinToString(" ") { "%02X".format(it) }
}
