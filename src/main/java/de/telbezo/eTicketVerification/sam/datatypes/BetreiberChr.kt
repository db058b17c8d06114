package de.telbezo.eTicketVerification.sam.datatypes

/**
 * The operator record of the SAM (SFI.SAMBETREIBERID2): the operator's CHR is held in its tag 83.
 */
class BetreiberChr(data: ByteArray) {
    /** The CHR, or null when the record holds no tag 83. */
    val betreiberChr: ByteArray? = findTlv(data, 0x83)
}

/**
 * The value of the first BER-TLV data object with the given tag, searched through constructed objects
 * too, or null.
 */
internal fun findTlv(data: ByteArray, tag: Int, from: Int = 0, to: Int = data.size): ByteArray? {
    var i = from
    while (i < to) {
        val start = i
        var t = data[i++].toInt() and 0xFF
        if ((t and 0x1F) == 0x1F) {
            do {
                if (i >= to) return null
                t = (t shl 8) or (data[i].toInt() and 0xFF)
            } while ((data[i++].toInt() and 0x80) != 0)
        }
        if (i >= to) return null
        var length = data[i++].toInt() and 0xFF
        if (length >= 0x80) {
            val count = length and 0x7F
            length = 0
            repeat(count) { if (i < to) length = (length shl 8) or (data[i++].toInt() and 0xFF) }
        }
        if (length < 0 || i + length > to) return null
        if (t == tag) return data.copyOfRange(i, i + length)
        if ((data[start].toInt() and 0x20) != 0) findTlv(data, tag, i, i + length)?.let { return it }
        i += length
    }
    return null
}
