/*
 * Starts the main screen three times with the build model set to D3 MINI, where SamHandler reads
 * its SAM through the PaySDK card slot. The first start has no card, the second a stub SAM
 * answering through sam(), and the third a SAM that refuses the operator record. After each start,
 * the test checks the SAM values SamHandler holds.
 */
package de.telbezo.eTicketVerification.sam

import com.sunmi.pay.hardware.aidl.AidlConstants
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2
import de.telbezo.eTicketVerification.activity.MainScreen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class SunmiSamTest {
    private val samId = byteArrayOf(0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, 0x80.toByte())
    private val operatorChr = ByteArray(12) { (0xA0 + it).toByte() }

    /** A KA SAM that answers the select, its id and operator records and the activation state. */
    private fun sam(apdu: ByteArray): ByteArray {
        val ok = byteArrayOf(0x90.toByte(), 0x00)
        // Answers by the APDU's hex form. The id answer is the eight samId bytes; the operator
        // answer puts 0x83 and 0x0C (the 12 bytes of operatorChr) before the CHR. Each answer ends
        // in 90 00, and every other command gets 6A 82.
        return when (toHex(apdu)) {
            "00A404000CD2760001354B41534D30310000" -> ok
            SFI.SAMID1.getAdpu() -> samId + ok
            SFI.SAMBETREIBERID2.getAdpu() -> byteArrayOf(0x83.toByte(), 0x0C) + operatorChr + ok
            SFI.ACTIVATESTATE10.getAdpu() -> byteArrayOf(0x01) + ok
            else -> byteArrayOf(0x6A, 0x82.toByte())
        }
    }

    private fun startAndClose(check: () -> Unit) {
        val screen = MainScreen()
        // The screen closes even when a check fails. The uncaught list is checked after closing,
        // so errors raised while closing count too.
        try { check() } finally { screen.close() }
        assertEquals(emptyList<Throwable>(), screen.uncaught)
    }

    @Test
    fun onAD3MiniTheSamIsReadWhenOneIsInsertedAndMissedQuietlyOtherwise() {
        ShadowBuild.setModel("D3 MINI")

        // MainActivity's main screen initialises the SAM handler, which binds the PaySDK on this model
        startAndClose {
            assertTrue(SamHandler.sunmiSamReady)
            assertNull(SamHandler.samID)
            assertEquals(0, SamHandler.readSamChallenge().size)
        }

        ReadCardOptV2.insertCard(AidlConstants.CardType.PSAM0.value, ::sam)
        startAndClose {
            assertArrayEquals(samId, SamHandler.samID!!.data)
            assertArrayEquals(operatorChr, SamHandler.chr)
        }

        // a SAM without an operator record is still read; its CHR stays empty
        ReadCardOptV2.insertCard(AidlConstants.CardType.PSAM0.value) {
            if (toHex(it) == SFI.SAMBETREIBERID2.getAdpu()) byteArrayOf(0x6A, 0x82.toByte()) else sam(it)
        }
        startAndClose {
            assertArrayEquals(samId, SamHandler.samID!!.data)
            assertEquals(0, SamHandler.chr.size)
        }
        // The card is inserted through ReadCardOptV2 itself, not through an instance, so it is
        // removed here to keep it from reaching later tests.
        ReadCardOptV2.removeCard(AidlConstants.CardType.PSAM0.value)
    }
}
