/*
 * Room type converters used by all three databases, storing Date, BigDecimal, BigInteger and
 * LocalDateTime values as text columns and reading them back. Each writer has a matching reader in
 * the same format, so a stored value parses back to an equal value.
 */
package de.telbezo.eTicketVerification.database

import androidx.room.TypeConverter
import java.math.BigDecimal
import java.math.BigInteger
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Date
import java.util.TimeZone

class RoomConverters {
    @TypeConverter
    fun fromTimestamp(value: String?): Date? {
        val utcTimeZone = TimeZone.getTimeZone("UTC")
        // A new SimpleDateFormat is built on each call because that class is not thread-safe; the
        // quoted Z is literal text, so the UTC zone set below is what makes the stored time mean
        // UTC.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        dateFormat.timeZone = utcTimeZone
        // Text that does not match the pattern makes parse throw ParseException; null passes
        // through as null.
        return value?.let { dateFormat.parse(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): String? {
        if (date == null) return null

        val utcTimeZone = TimeZone.getTimeZone("UTC")
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        dateFormat.timeZone = utcTimeZone
        return dateFormat.format(date)
    }

    @TypeConverter
    fun fromString(value: String?): BigDecimal? {
        return value?.let {
            BigDecimal(it)
        }
    }

    @TypeConverter
    fun amountToString(bigDecimal: BigDecimal?): String? {
        return bigDecimal?.toString()
    }

    /**
     * Unlike the other readers, this one takes a non-null String, so it has no null path.
     */
    @TypeConverter
    fun fromBigInteger(value: String): BigInteger {
        return BigInteger(value)
    }

    @TypeConverter
    fun toBigInteger(value: BigInteger?): String? {
        return value?.toString()
    }
    /**
     * LocalDateTime text is ISO-8601 with no zone or offset, unlike the Date columns, which are
     * pinned to UTC.
     */
    @TypeConverter
    fun toDate(dateString: String?): LocalDateTime? {
        return dateString?.let { LocalDateTime.parse(it) }
    }
    @TypeConverter
    fun toDateString(date: LocalDateTime?): String? {
        return date?.toString()
    }
}
