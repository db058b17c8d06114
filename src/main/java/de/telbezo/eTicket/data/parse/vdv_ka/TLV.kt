/*
 * Reads one tag-length-value item from ParsingData: a tag, a BER-style length, then that many
 * value bytes.
 */
package de.telbezo.eTicket.data.parse.vdv_ka

import de.telbezo.eTicketVerification.parse.ParsingData
import de.telbezo.eTicketVerification.parse.nextBytes
import de.telbezo.eTicketVerification.parse.nextUByte
import de.telbezo.eTicketVerification.parse.nextUInt

fun ParsingData.nextVdvTlv(): Pair<UByte, ByteArray> {
    var tag = nextUByte()
    // When the low five tag bits are all set, the next byte replaces the first as the returned
    // tag.
    if (tag and 0x1f.toUByte() == 0x1f.toUByte()) {
        // Tag has more than 1 byte.
        tag = nextUByte()
    }
    return Pair(tag, nextBytes(nextVdvLengthTag()))
}

fun ParsingData.nextVdvLengthTag(): Int {
    // 0x81 or 0x82 means the length follows in one or two more bytes; otherwise the byte is itself
    // the length.
    return when (val length = nextUInt(1)) {
        0x81u -> nextUInt(1).toInt()
        0x82u -> nextUInt(2).toInt()
        else -> length.toInt()
    }
}
