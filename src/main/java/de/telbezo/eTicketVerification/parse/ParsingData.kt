package de.telbezo.eTicketVerification.parse

import de.telbezo.eTicketVerification.parse.util.toHex
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A read position over [bytes]. Every next* call reads from [index] and moves it on.
 */
class ParsingData(val bytes: ByteArray) {
    var index = 0
}

val ParsingData.hasFinishedParsing: Boolean
    get() = index >= bytes.size

fun ParsingData.nextByte(): Byte = bytes[index++]

fun ParsingData.nextUByte(): UByte = nextByte().toUByte()

fun ParsingData.nextBytes(length: Int): ByteArray = bytes.copyOfRange(index, index + length).also { index += length }

/** Every remaining byte. */
fun ParsingData.nextBytes(): ByteArray = nextBytes(bytes.size - index)

/** [length] bytes as a big-endian unsigned number. */
fun ParsingData.nextUInt(length: Int): UInt = nextBytes(length).fold(0u) { acc, b -> (acc shl 8) or b.toUByte().toUInt() }

fun ParsingData.nextUShort(): UShort = nextUInt(2).toUShort()

/** Moves the index by [length]; a negative length steps back. */
fun ParsingData.skip(length: Int) {
    index += length
}

/** ISO-8859-1 text, the VDV character set. */
fun ParsingData.nextString(length: Int): String = String(nextBytes(length), Charset.forName("ISO-8859-1"))

fun ParsingData.nextString(): String = nextString(bytes.size - index)

/** Hex digits (upper case) of the next [length] bytes. */
fun ParsingData.nextHexString(length: Int): String = nextBytes(length).toHex()

/**
 * One TLV entry: a one-byte tag, or a two-byte tag (low five bits of the first byte set) keyed by
 * its second byte, then a length (0x81 and 0x82 announce one or two length bytes) and the value.
 */
fun ParsingData.nextTLVEntry(): Pair<UInt, ByteArray> {
    var tag = nextUInt(1)
    if (tag and 0x1fu == 0x1fu) tag = nextUInt(1)
    val length = when (val first = nextUInt(1)) {
        0x81u -> nextUInt(1)
        0x82u -> nextUInt(2)
        else -> first
    }
    return Pair(tag, nextBytes(length.toInt()))
}

/** A date written as eight digits ddMMyyyy, at the given time of day. */
fun ParsingData.nextDate(hour: Int = 0, minute: Int = 0, second: Int = 0): Date {
    val day = SimpleDateFormat("ddMMyyyy", Locale.GERMANY).apply { isLenient = false }.parse(nextString(8))!!
    return Calendar.getInstance().apply {
        time = day
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, second)
    }.time
}

// Plain-function forms, as the card readers call them.
@JvmName("nextUIntOf")
fun nextUInt(data: ParsingData, length: Int): UInt = data.nextUInt(length)

@JvmName("skipIn")
fun skip(data: ParsingData, length: Int) = data.skip(length)

@JvmName("nextHexStringOf")
fun nextHexString(data: ParsingData, length: Int): String = data.nextHexString(length)
