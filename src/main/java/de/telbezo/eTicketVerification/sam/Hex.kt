/*
 * Exposes the parse util package's hex extensions as top-level functions in this package.
 */
package de.telbezo.eTicketVerification.sam

import de.telbezo.eTicketVerification.parse.util.hexStringToByteArray
import de.telbezo.eTicketVerification.parse.util.toHex

// SamHandler calls these as plain functions.
fun toHex(bytes: ByteArray): String = bytes.toHex()

fun hexStringToByteArray(hex: String): ByteArray = hex.hexStringToByteArray()
