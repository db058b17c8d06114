package de.telbezo.eTicketVerification.scanner.nfc

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

/**
 * A VDV-KA chip card made for the tests: application 6000 / 12345678 in status [appStatus], whose
 * priority list names entitlements 1 (product 9999) and 2 (product 1234).
 */
class TestCard(private val appStatus: Int = 7) {

    private fun tlv(tag: Int, vararg parts: ByteArray): ByteArray {
        val value = parts.fold(byteArrayOf()) { acc, part -> acc + part }
        return byteArrayOf(tag.toByte(), value.size.toByte()) + value
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    // DateTimeCompact: years since 1990, month, day | hour, minute, seconds / 2
    private fun dateTimeCompact(year: Int, month: Int, day: Int, hour: Int, minute: Int): ByteArray {
        val date = ((year - 1990) shl 9) or (month shl 5) or day
        val time = (hour shl 11) or (minute shl 5)
        return bytes(date shr 8, date, time shr 8, time)
    }

    private val applicationDirectory = tlv(
        0xE0,
        tlv(0xE2, tlv(0x80, bytes(appStatus, 0)),
            tlv(0x81, bytes(0x00, 0xBC, 0x61, 0x4E, 0x17, 0x70, 0x01, 0x20, 0x24, 0x01, 0x01, 0x20, 0x30, 0x12, 0x31))),
        tlv(0xE4, tlv(0x82, bytes(0x00, 0x05))),
        tlv(0xEC, tlv(0x86, bytes(0x7F, 0x02, 0x00, 0x00, 0xAB, 0xCD))),
        tlv(0x90, bytes(0x01, 0x02))
    )

    private fun entitlement(product: Int): ByteArray =
        ByteArray(10) + bytes(0, 0, 0x30, 0x39) + bytes(0, 1, product shr 8, product, 0, 3, 0x17, 0x70) +
            dateTimeCompact(2024, 1, 1, 0, 0) + dateTimeCompact(2030, 12, 31, 23, 0) + ByteArray(5) +
            bytes(14) + tlv(0x85, ByteArray(12)) + bytes(0, 0)

    private val ok = bytes(0x90, 0x00)

    /** The card's answer to one command APDU. */
    fun answer(apdu: ByteArray): ByteArray {
        val command = apdu.joinToString("") { "%02X".format(it) }
        return when {
            command.startsWith("00A4040C") -> applicationDirectory + ok
            command.startsWith("10CA0111") || command.startsWith("00CA0111") -> bytes(0x7F, 0x21, 0x00) + ok
            command.startsWith("00CA01F002E801") -> entitlement(9999) + ok
            command.startsWith("00CA01F002E802") -> entitlement(1234) + ok
            else -> bytes(0x6A, 0x82)
        }
    }

    companion object {
        /** The application id that ReadNFC makes of 6000 / 12345678, Luhn digit included. */
        const val APPLICATION_ID = "6.000-12.345.678-6"

        /** A tag in the phone's field that speaks IsoDep. */
        fun tag(): Tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
    }
}

/** Robolectric's IsoDep shadow, answering with the card the test puts into the field. */
@Implements(IsoDep::class)
class ShadowCardIsoDep : ShadowIsoDep() {
    @Implementation
    public override fun transceive(data: ByteArray): ByteArray = card(data)

    companion object {
        var card: (ByteArray) -> ByteArray = { byteArrayOf(0x6A, 0x82.toByte()) }
    }
}
