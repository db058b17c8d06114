/*
 * Converts packed BCD bytes, two decimal digits per byte, into numbers and calendar dates.
 */
package de.telbezo.eTicketVerification.parse.util

import de.telbezo.eTicketVerification.parse.ParsingData
import de.telbezo.eTicketVerification.parse.nextByte
import java.util.Date
import java.util.GregorianCalendar

/**
 * Each byte adds two digits: the bytes 0x20, 0x24 give 20*100+24 = 2024.
 */
fun ByteArray.fromBCDToDecimal(): Int = fold(0) { acum, next -> acum * 100 + next.fromBCDToDecimal() }

fun Byte.fromBCDToDecimal(): Int {
    val byte = toUByte().toInt()
    return 10 * ((byte shr 4) and 0xFF) + (byte and 0xF)
}

fun ParsingData.nextBCDDate(): Date {
    val year = nextByte().fromBCDToDecimal()*100 + nextByte().fromBCDToDecimal()
    val month = nextByte().fromBCDToDecimal()
    val day = nextByte().fromBCDToDecimal()

    // The month is 1-based in the data but 0-based for GregorianCalendar; the time is fixed at
    // noon.
    return GregorianCalendar(year, month - 1 , day, 12, 0, 0).time
}
