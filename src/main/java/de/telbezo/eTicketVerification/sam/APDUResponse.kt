package de.telbezo.eTicketVerification.sam

/**
 * A card's answer to an APDU: the data followed by the two status bytes SW1 SW2.
 */
class APDUResponse(val bytes: ByteArray) {
    /** SW1 as 0..255, e.g. 0x90 for success. */
    val sw1: Int get() = bytes[bytes.size - 2].toInt() and 0xFF

    /** The answer without its status word. */
    val data: ByteArray get() = bytes.copyOfRange(0, bytes.size - 2)
}
