/*
 * Decodes VDV text from the parsed bytes as ISO-8859-1, with one byte per character.
 */
package de.telbezo.eTicket.data.parse.vdv_ka

import de.telbezo.eTicketVerification.parse.ParsingData
import de.telbezo.eTicketVerification.parse.datatypes.VDVString
import de.telbezo.eTicketVerification.parse.nextBytes
import java.nio.charset.Charset

fun ParsingData.nextVDVString(length: Int) = VDVString(String(nextBytes(length), Charset.forName("ISO-8859-1")))

/**
 * Reads a length of bytes.size - index, so it consumes every remaining byte.
 */
fun ParsingData.nextVDVString() = nextVDVString(bytes.size - index)
