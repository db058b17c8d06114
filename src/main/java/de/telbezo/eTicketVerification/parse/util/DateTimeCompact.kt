package de.telbezo.eTicketVerification.parse.util

import de.telbezo.eTicketVerification.parse.ParsingData
import de.telbezo.eTicketVerification.parse.nextBytes
import java.util.Date
import java.util.GregorianCalendar

private fun ByteArray.toDateTimeCompact(): Date? {
    // Two big-endian 16-bit words. The date word holds year offset (7 bits), month (4) and day
    // (5). The time word holds hour (5), minute (6) and half-seconds (5).
    val date = (this[0].toUByte().toInt() shl 8) or this[1].toUByte().toInt()
    val time = (this[2].toUByte().toInt() shl 8) or this[3].toUByte().toInt()

    /** number of years since 1990   (0 = 1990,   127 = 2117) */
    val year = ((date and 0xfe00) shr 9) + 1990

    /** month of year (1 = Jan, 12 = Dec,)                  */
    val month = ((date and 0x1e0) shr 5) - 1

    /** day of month   (1 = 1st, 31 = 31st)                 */
    val day = date and 0x1f

    /** Number of hours   (0 = 12am, 23 = 11pm)                       */
    val hour = ((time and 0xf800) shr 11)

    /** number of min (0 =  00 min, 60 min)                          */
    val min = ((time and 0x7e0) shr 5)

    /** number of sec devided by 2 (0 =  0 sec, 2*30 = 60 sec)        */
    val sec = (time and 0x1f) shl 1

    // Four zero bytes mean no value.
    return if(date == 0 && time == 0) null
    else GregorianCalendar(year, month, day, hour, min, sec).time
}

fun ParsingData.nextDateTimeCompact(): Date? {
    // Always consumes four bytes, even when null is returned.
    val bytes = nextBytes(4)

    return bytes.toDateTimeCompact()
}
