package de.telbezo.eTicketVerification.sam.datatypes

/**
 * One key record of the SAM (SFI.KEYINFO6, SFI.KEYINFOEXTENPV12): key id, key version, then the
 * remaining uses as a two-byte number. An empty or short record reads as 0, the end of the key list.
 */
class KeyInfo(data: ByteArray) {
    val keyID: Int = byteAt(data, 0)
    val keyVersion: Int = byteAt(data, 1)
    val usageLimit: Int = (byteAt(data, 2) shl 8) or byteAt(data, 3)

    private fun byteAt(data: ByteArray, index: Int): Int = if (index < data.size) data[index].toInt() and 0xFF else 0
}
