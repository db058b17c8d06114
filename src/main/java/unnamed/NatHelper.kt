/*
 * Provides fixed-width unsigned arithmetic on little-endian arrays of 32-bit words, with the least
 * significant word at index 0. It also converts between these arrays and BigInteger, byte and hex
 * forms, computes simple hashes, and finds tag-length-value elements in byte data. The arithmetic
 * functions take an explicit word count len and never grow their arrays. Additions and increments
 * return their carry, and subtractions and decrements return 0 or -1 for a borrow; callers must
 * check these results. The object holds no fields, so all state lives in the caller's arrays.
 */
package unnamed

import java.math.BigInteger
import java.time.LocalDate

object NatHelper {
    /**
     * Splits x into 32-bit words, lowest first, in enough words for n bits: n = 256 gives 8 words
     * and n = 257 gives 9. Infix shr binds looser than +, so the count is (n + 31) / 32. Throws
     * IllegalArgumentException if x is negative or wider than n bits.
     */
    fun toIntArray(n: Int, x: BigInteger): IntArray {
        if (x.signum() < 0 || x.bitLength() > n)
            throw IllegalArgumentException()

        val z = IntArray(n + 31 shr 5)
        var w = x
        for (i in z.indices) {
            // toInt keeps only the low 32 bits, so each pass stores the next word before the shift
            // drops it.
            z[i] = w.toInt()
            w = w shr 32
        }
        return z
    }


    /**
     * Same scheme with 64-bit words: n = 256 gives 4 longs.
     */
    fun toLongArray(n: Int, x: BigInteger): LongArray {
        if (x.signum() < 0 || x.bitLength() > n)
            throw IllegalArgumentException()

        val z = LongArray(n + 63 shr 6)
        var w = x
        for (i in z.indices) {
            z[i] = w.toLong()
            w = w shr 64
        }
        return z
    }

    /**
     * Reads count little-endian 32-bit values from 4 * count bytes starting at off. The top byte
     * needs no mask because shl 24 pushes its sign-extension bits out of the int.
     */
    fun bytesToInts(buf: ByteArray, off: Int, ns: IntArray, noff: Int, count: Int) {
        var offset = off
        for (i in 0 until count) {
            ns[noff + i] =
                (buf[offset].toInt() and 0xff) or ((buf[offset + 1].toInt() and 0xff) shl 8) or ((buf[offset + 2].toInt() and 0xff) shl 16) or (buf[offset + 3].toInt() shl 24)

            offset += 4
        }
    }

    fun addWord(len: Int, x: Int, z: IntArray): Int {
        var c = x.toLong() and 0xFFFFFFFFL

        c += z[0].toLong() and 0xFFFFFFFFL

        z[0] = c.toInt()
        c = c ushr 32

        c += (z[1].toLong() and 0xFFFFFFFFL) + 1

        z[1] = c.toInt()
        c = c ushr 32
        return if (c == 0L) 0 else incrementFrom(len, z, 2)
    }

    /**
     * Adds x to the single word z[zOff] and ripples any carry upward from word zOff + 1 to index
     * len - 1.
     */
    fun addWordAt(len: Int, x: Int, z: IntArray, zOff: Int): Int {
        var c = x.toLong() and 0xFFFFFFFFL
        c += (z[zOff].toLong() and 0xFFFFFFFFL)
        z[zOff] = c.toInt()
        c = c ushr 32
        return if (c == 0L) 0 else incrementFrom(len, z, zOff + 1)
    }

    /**
     * Adds one starting at word zOff + inc. Returns 1 only if every word through zOff + len - 1
     * wrapped to zero.
     */
    fun increment(len: Int, z: IntArray, zOff: Int, inc: Int): Int {
        for (i in inc until len) {
            // the carry stops at the first word that does not wrap to zero
            if (++z[zOff + i] != 0)
                return 0
        }
        return 1
    }

    fun incrementAll(len: Int, z: IntArray): Int {
        for (i in 0 until len) {
            if (++z[i] != 0)
                return 0
        }
        return 1
    }

    fun incrementFrom(len: Int, z: IntArray, start: Int): Int {
        for (i in start until len) {
            if (++z[i] != 0)
                return 0
        }
        return 1
    }

    /**
     * Shifts len words of x left by n bits into z, feeding the top bits of carry0 into word 0.
     * Returns the bits shifted out of x[len - 1]; n must lie between 1 and 31.
     */
    fun shiftUpWords(len: Int, x: IntArray, n: Int, carry0: Int, z: IntArray): Int {
        // Kotlin masks int shift counts to five bits, so ushr -n acts as ushr (32 - n); for n = 3
        // it shifts by 29.
        val nInv = -n

        var carry = carry0
        for (j in 0 until len) {
            val next = x[j]
            z[j] = (next shl n) or (carry ushr nInv)
            carry = next
        }
        return carry ushr nInv
    }

    fun shiftLeftOne(len: Int, x: IntArray, carry0: Int, z: IntArray): Int {
        var carry = carry0
        for (j in 0 until len) {
            val next = x[j]
            z[j] = (next shl 1) or (carry ushr 31)
            carry = next
        }
        return carry ushr 31
    }

    /**
     * Adds x from xOff into z from zOff over len words. The long accumulator holds the word sum
     * plus the previous carry, and ushr 32 leaves a new carry of 0 or 1.
     */
    fun addAt(len: Int, x: IntArray, xOff: Int, z: IntArray, zOff: Int): Int {
        var c = 0L
        for (i in 0 until len) {
            c += (x[xOff + i].toLong() and 0xFFFFFFFFL) + (z[zOff + i].toLong() and 0xFFFFFFFFL)
            z[zOff + i] = c.toInt()
            c = c ushr 32
        }
        return c.toInt()
    }

    fun add(len: Int, x: IntArray, zz: IntArray): Int {
        var c = 0L
        for (i in 0 until len) {
            c += (x[i].toLong() and 0xFFFFFFFFL) + (zz[i].toLong() and 0xFFFFFFFFL)
            zz[i] = c.toInt()
            c = c ushr 32
        }
        return c.toInt()
    }

    /**
     * Writes x + y to z. z may be the same array as x or y, because each word is read before it is
     * written.
     */
    fun addTo(len: Int, x: IntArray, y: IntArray, z: IntArray): Int {
        var c = 0L
        for (i in 0 until len) {
            c += (x[i].toLong() and 0xFFFFFFFFL) + (y[i].toLong() and 0xFFFFFFFFL)
            z[i] = c.toInt()
            c = c ushr 32
        }
        return c.toInt()
    }

    /**
     * Long form of shiftUpWords that works in place from zOff. Here -n is masked to six bits, so n
     * = 5 shifts the carry by 59, and n must lie between 1 and 63.
     */
    fun shiftUpLongs(len: Int, z: LongArray, zOff: Int, n: Int, carry0: Long): Long {
        val nInv = -n
        var carry = carry0
        for (i in 0 until len) {
            val i2 = zOff + i
            val next = z[i2]
            z[i2] = (next shl n) or (carry ushr nInv)
            carry = next
        }
        return carry ushr nInv
    }

    fun copyInts(z: IntArray?): IntArray? = z?.clone()

    /**
     * Reads bit pos, counting from the lowest bit of z[0]. A word index outside the array,
     * including one from a negative pos, yields 0 instead of throwing.
     */
    fun getBit(z: IntArray, pos: Int): Int {
        if (pos == 0)
            return z[0] and 1

        val i = pos shr 5
        return if (i < 0 || i >= z.size) 0 else (z[i] ushr (pos and 0x1F)) and 1
    }

    /**
     * Hashes len ints from off, highest index first. Null gives 0, and len 0 gives 1 because the
     * seed is len + 1.
     */
    fun hashIntsRange(data: IntArray?, off: Int, len: Int): Int {
        if (data == null)
            return 0

        var code = len + 1

        var di = off + len
        while (--di >= off) {
            code *= 257
            code = code xor data[di]
        }

        return code
    }

    /**
     * Mixes each long as its low half and then its high half, highest index first, seeded with len
     * + 1.
     */
    fun hashLongsRange(data: LongArray?, off: Int, len: Int): Int {
        if (data == null)
            return 0

        var c = len + 1

        var di = len
        while (--di >= 0) {
            c *= 257

            c = c xor data[off + di].toInt()

            c *= 257

            c = c xor (data[off + di] ushr 32).toInt()
        }
        return c
    }

    fun encodeLong(n: Long, bs: ByteArray, off: Int) {
        encodeInt((n ushr 32).toInt(), bs, off)
        encodeInt(n.toInt(), bs, off + 4)
    }

    fun encodeInt(i: Int, bs: ByteArray, off: Int) {
        bs[off] = (i ushr 24).toByte()
        bs[off + 1] = (i ushr 16).toByte()
        bs[off + 2] = (i ushr 8).toByte()
        bs[off + 3] = i.toByte()
    }

    /**
     * Checks exactly indices 0 to 8, which matches the nine-element arrays from createLongArray; a
     * shorter array throws.
     */
    fun isZeroLongs(longs: LongArray): Boolean {
        for (i in 0 until 9) if (longs[i] != 0L) return false
        return true
    }

    /**
     * Turns each byte into two lowercase hex digits, high nibble first: byte -91 masks to 165 and
     * gives a5.
     */
    fun toHexString(bs: ByteArray): String {
        val sb = CharArray(bs.size * 2)
        val hexDigits = "0123456789abcdef".toCharArray()
        var i = 0
        for (b in bs) {

            val v = b.toInt() and 0xFF
            sb[i * 2] = hexDigits[v / 16]
            sb[i * 2 + 1] = hexDigits[v % 16]
            i++
        }
        return sb.joinToString(separator = "")
    }

    /**
     * Expects four year digits, then two month digits, then two day digits. Non-digits raise
     * NumberFormatException, and an impossible month or day raises DateTimeException from
     * LocalDate.of.
     */
    fun parseDate(date: String): LocalDate {
        if (date.length != 8) {
            throw IllegalStateException("Must be of length 8")
        }

        val year = date.substring(0, 4).toInt()
        val month = date.substring(4, 6).toInt()
        val day = date.substring(6, 8).toInt()

        return LocalDate.of(year, month, day)
    }

    // Looks up a TLV tag in the hex form of bs and returns its value, prefixed with tag and length if returnTag is set
    fun extractTagValue(bs: ByteArray, hexTag: String, returnTag: Boolean): ByteArray? {
        var hex = toHexString(bs)
        // The match is searched in hex text, so pos counts hex digits; a match at an odd digit
        // straddles two bytes and is passed over.
        var pos = hex.indexOf(hexTag.lowercase())
        while (pos % 2 == 1) pos = hex.indexOf(hexTag.lowercase(), pos + 1)

        // In Kotlin -1 % 2 is -1, so a failed search leaves the loop above and returns null here.
        if (pos < 0) return null

        hex = hex.substring(pos)

        val elemCount = hexTag.length / 2
        // Up to three bytes follow a two-byte tag; for a one-byte tag they start one byte earlier.
        var tmp = hex.take(10).drop(4)
        if (elemCount == 1) {
            tmp = hex.take(8).drop(2)
        }

        // Without an 81 or 82 prefix, the first byte is the length itself. For bytes 5F 24 03 AA
        // BB CC and tag 5f24, len is 3, offset is 3 bytes and the value is aabbcc.
        var len = tmp.substring(0, 2).toInt(16)
        var offset = 1 + elemCount

        // An 81 prefix puts the length in the next byte (71 81 C8 gives 200), and 82 puts it in
        // the next two. Each widens the header by one more byte.
        if (tmp.startsWith("81")) {
            len = tmp.substring(2, 4).toInt(16)
            offset = 2 + elemCount
        } else if (tmp.startsWith("82")) {
            len = tmp.substring(2, 6).toInt(16)
            offset = 3 + elemCount
        }

        val start = offset * 2
        val end = start + len * 2
        val data = if (returnTag) {
            // With returnTag set, the tag and length header stays in front of the value.
            hex.substring(0, start) + hex.substring(start, end)
        } else {
            hex.substring(start, end)
        }

        return fromHexString(data)
    }

    /**
     * The bit worth 2 in optLength forces the value-only form: optLength 3 drops the header, while
     * optLength 1 keeps the caller's choice.
     */
    fun extractTagValueDefault(bs: ByteArray, tag: String, returnTag: Boolean, optLength: Int): ByteArray? {
        var returnTag = returnTag
        if (optLength and 2 != 0) {
            returnTag = false
        }
        return extractTagValue(bs, tag, returnTag)
    }

    fun createIntArray(i: Int): IntArray = IntArray(i)

    fun copyBytes(bs: ByteArray?): ByteArray? = bs?.clone()

    fun createLongArray(): LongArray = LongArray(9)

    /**
     * Adds x to z[0] and passes any carry up from word 1. Returns 1 only if the carry leaves word
     * len - 1.
     */
    fun addWordCarry(len: Int, x: Int, z: IntArray): Int {
        var c = x.toLong() and 0xFFFFFFFFL

        c += z[0].toLong() and 0xFFFFFFFFL

        z[0] = c.toInt()
        c = c ushr 32

        return if (c == 0L) 0 else incrementFrom(len, z, 1)
    }

    /**
     * True when the len-word value is exactly 1: the low word is 1 and all higher words are 0.
     */
    fun isOne(len: Int, x: IntArray): Boolean {
        if (x[0] != 1)
            return false
        for (i in 1 until len) if (x[i] != 0) return false
        return true
    }

    /**
     * Shifts z left by n bits in place with the same arithmetic as shiftUpWords, and returns the
     * bits pushed out of the top word.
     */
    fun shiftDownWords(len: Int, z: IntArray, n: Int, carry0: Int): Int {
        val nInv = -n

        var carry = carry0

        for (i in 0 until len) {
            val next = z[i]
            z[i] = (next shl n) or (carry ushr nInv)
            carry = next
        }
        return carry ushr nInv
    }

    /**
     * Computes z -= x over len words. shr 32 keeps the sign, so a borrow travels as -1 and the
     * result is 0 or -1.
     */
    fun subtractAt(len: Int, x: IntArray, xOff: Int, z: IntArray, zOff: Int): Int {
        var c = 0L
        for (i in 0 until len) {
            c += (z[zOff + i].toLong() and 0xFFFFFFFFL) - (x[xOff + i].toLong() and 0xFFFFFFFFL)
            z[zOff + i] = c.toInt()
            c = c shr 32
        }
        return c.toInt()
    }

    fun isEqual(len: Int, x: IntArray, y: IntArray): Boolean {
        for (i in len - 1 downTo 0) {
            if (x[i] != y[i]) return false
        }
        return true
    }

    /**
     * Adds x1 and x2 into zz. Three words can sum to almost 3 * 2^32, so the returned carry may be
     * 0, 1 or 2.
     */
    fun addThree(len: Int, x1: IntArray, x2: IntArray, zz: IntArray): Int {
        var c = 0L
        for (i in 0 until len) {
            c += (x1[i].toLong() and 0xFFFFFFFFL) + (x2[i].toLong() and 0xFFFFFFFFL) + (zz[i].toLong() and 0xFFFFFFFFL)
            zz[i] = c.toInt()
            c = c ushr 32
        }
        return c.toInt()
    }

    /**
     * Null gives null, an odd length throws IllegalStateException, and a non-hex pair makes
     * toInt(16) throw NumberFormatException.
     */
    fun fromHexString(data: String?): ByteArray? {
        if (data == null)
            return null

        val data2 = data.lowercase()
        if (data2.length % 2 != 0) {
            throw IllegalStateException("Must have an even length")
        }

        return data2
            .chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()
    }

    fun hashInts(data: IntArray?): Int {
        if (data == null) return 0
        var i = data.size
        var code = i + 1

        while (--i >= 0) {
            code *= 257
            code = code xor data[i]
        }

        return code
    }

    fun hashBytes(data: ByteArray?): Int {
        if (data == null) return 0
        var i = data.size
        var code = i + 1

        while (--i >= 0) {
            // toInt sign-extends each byte, so 0x80 mixes in as -128, not 128.
            code = (code * 257) xor data[i].toInt()
        }

        return code
    }

    fun subWord(len: Int, x: Int, z: IntArray): Int {
        var c = (z[0].toLong() and 0xFFFFFFFFL) - (x.toLong() and 0xFFFFFFFFL)

        z[0] = c.toInt()
        c = c shr 32

        c += (z[1].toLong() and 0xFFFFFFFFL) - 1

        z[1] = c.toInt()
        c = c shr 32

        return if (c == 0L) 0 else decrementFrom(len, z, 2)
    }

    fun isZero(len: Int, z: IntArray): Boolean {
        for (i in 0 until len) if (z[i] != 0) return false
        return true
    }

    /**
     * Compares as unsigned, starting from the top word. Flipping the sign bit maps unsigned order
     * onto signed order: 0xFFFFFFFF becomes 0x7FFFFFFF and stays above 1, which becomes
     * 0x80000001. Equal values return true.
     */
    fun isGreaterOrEqual(len: Int, x: IntArray, y: IntArray): Boolean {
        for (i in len - 1 downTo 0) {
            val x_i: Int = x[i] xor Int.MIN_VALUE
            val y_i: Int = y[i] xor Int.MIN_VALUE
            if (x_i < y_i) return false
            if (x_i > y_i) return true
        }
        return true
    }

    fun subtract(len: Int, x: IntArray, y: IntArray, z: IntArray): Int {
        var c = 0L
        for (i in 0 until len) {
            c += (x[i].toLong() and 0xFFFFFFFFL) - (y[i].toLong() and 0xFFFFFFFFL)
            z[i] = c.toInt()
            c = c shr 32
        }
        return c.toInt()
    }

    /**
     * Builds a big-endian byte array in which word i of x lands at byte (len - 1 - i) * 4. Zero
     * words are skipped because the array starts zeroed, and signum 1 keeps the result
     * non-negative.
     */
    fun toBigInteger(len: Int, x: IntArray): BigInteger {
        val zBytes = ByteArray(len shl 2)
        for (i in 0 until len) {
            val x_i = x[i]
            if (x_i != 0) {
                encodeInt(x_i, zBytes, len - 1 - i shl 2)
            }
        }
        return BigInteger(1, zBytes)
    }

    /**
     * Writes x + 1 to z. Returns 1 only when x was all ones, which leaves z all zeros.
     */
    fun incrementTo(len: Int, x: IntArray, z: IntArray): Int {
        for (i in 0 until len) {
            val c = x[i] + 1
            z[i] = c
            if (c != 0) {
                // The carry was absorbed; copy the remaining words
                for (j in i + 1 until len) {
                    z[j] = x[j]
                }
                return 0
            }
        }
        return 1
    }

    /**
     * Runs x - y only for its borrow: -1 means x is less than y as unsigned values, and 0 means x
     * is greater or equal.
     */
    fun subtractBorrow(len: Int, x: IntArray, y: IntArray): Int {
        var c = 0L
        for (i in 0 until len) {
            c += (x[i].toLong() and 0xFFFFFFFFL) - (y[i].toLong() and 0xFFFFFFFFL)
            c = c shr 32
        }
        return c.toInt()
    }

    /**
     * Subtracts x from y in place and returns 0 or -1.
     */
    fun subtractReverse(len: Int, x: IntArray, y: IntArray): Int {
        var c = 0L
        for (i in 0 until len) {
            c += (y[i].toLong() and 0xFFFFFFFFL) - (x[i].toLong() and 0xFFFFFFFFL)
            y[i] = c.toInt()
            c = c shr 32
        }
        return c.toInt()
    }

    /**
     * Subtracts one from word start upward. A word that becomes -1 was zero and passes the borrow
     * on, and -1 is returned only if the borrow leaves word len - 1.
     */
    fun decrementFrom(len: Int, zz: IntArray, start: Int): Int {
        for (i in start until len) {
            if (--zz[i] != -1) return 0
        }
        return -1
    }
}

// The verifier calls these helpers in extension form
fun ByteArray.toHexString(): String = NatHelper.toHexString(this)

/**
 * returnTag defaults to false, so a plain call returns the value bytes only.
 */
fun ByteArray.extractTagValue(hexTag: String, returnTag: Boolean = false): ByteArray? =
    NatHelper.extractTagValue(this, hexTag, returnTag)

fun String.parseDate(): LocalDate = NatHelper.parseDate(this)
