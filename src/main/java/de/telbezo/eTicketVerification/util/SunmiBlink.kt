/*
 * Converts hex text to bytes, pairing digits into high and low nibbles. Non-hex characters are
 * skipped, and an odd trailing digit becomes a high nibble.
 */
package de.telbezo.eTicketVerification.util

class SunmiBlink {
    fun hexStringToByteArray(hex: String): ByteArray {
        // Sized for the case where every character is a valid digit, and trimmed at the end.
        var result = ByteArray((hex.length + 1) / 2)
        var index = 0
        var currentByte = 0

        var leftover = -1
        for (i in hex.indices) {
            val char = hex[i]

            // Extrahiere den Hex-Wert
            val value = Character.digit(char, 16)
            if (value < 0) continue // Ignore invalid characters

            if (leftover == -1) {
                leftover = value
            } else {
                // For example, 'A' then '1' gives (10 shl 4) or 1 = 0xA1.
                currentByte = (leftover shl 4) or value
                leftover = -1
                result[index++] = currentByte.toByte()
            }
        }

        // A lone trailing digit is padded with zero, so "F" becomes 0xF0.
        if (leftover != -1) {
            currentByte = leftover shl 4
            result[index++] = currentByte.toByte()
        }

        // Skipped characters shrink the output, so "A:1" yields the single byte 0xA1.
        return result.copyOf(index)
    }
}
