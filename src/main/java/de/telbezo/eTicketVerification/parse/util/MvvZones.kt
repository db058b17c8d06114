/*
 * Builds a zone label from the first two bytes of a zone bit field, using only the first and last
 * set bits.
 */
package de.telbezo.eTicketVerification.parse.util

fun extractMVVZonesFromBytes(bitLeiste: ByteArray, pvOrgid: UInt): String {
    // Org id 6677, or fewer than two bytes, yields an empty string.
    return if (pvOrgid != 6677u && bitLeiste.size > 1) {
        parseZoneText(bitLeiste[0], bitLeiste[1])
    } else ""
}

private fun parseZoneText(byte1: Byte, byte2: Byte): String {
    val combinedBits = byte1.toBitArray() + byte2.toBitArray()

    val zoneStart = combinedBits.indexOfFirst { it }
    val zoneEnd = combinedBits.indexOfLast { it }
    
    // Bit index 0, the top bit of the first byte, reads as M. Example: bytes 0x30 then 0x00 set
    // indices 2 and 3, which gives Zonen: 2-3.
    val zoneStartStr = if (zoneStart == 0 ) "M" else zoneStart.toString()
    val zoneEndStr = zoneEnd.toString()
    
    return if(zoneStart == -1 || zoneEnd == -1) ""
    else if(zoneStart == zoneEnd) "Zone: $zoneStartStr"
    else "Zonen: $zoneStartStr-${zoneEndStr}"
}

private fun Byte.toBitArray(): BooleanArray {
    return BooleanArray(8) { index ->
        ((this.toInt() ushr (7 - index)) and 1) == 1
    }
}
