/*
 * Calls readNFC on a mock IsoDep tag whose transceive() ShadowCardIsoDep answers with the function
 * held in its companion. It checks how the result's status reflects the blacklist, the
 * application's own status, and a card that answers only errors.
 */
package de.telbezo.eTicketVerification.scanner.nfc

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.telbezo.eTicketVerification.database.BlacklistDatabase
import de.telbezo.eTicketVerification.database.entities.BlacklistEntry
import de.telbezo.eTicketVerification.parse.datatypes.TicketStatusLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCardIsoDep::class])
class ReadNfcTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aBlacklistedOrBlockedApplicationIsMarked() {
        // Lists the application 6000 / 12345678 that TestCard reports, so the read is marked even
        // though both entitlements still come back.
        BlacklistDatabase(context).BlacklistDao().insertEntities(listOf(BlacklistEntry("A", 6000, 12345678, 1, 0)))
        ShadowCardIsoDep.card = TestCard()::answer
        val listed = readNFC(TestCard.tag(), context)
        assertEquals(TicketStatusLevel.BLACKLISTED_APPLICATION, listed.status.ticketstatus)
        assertEquals(2, listed.entitlements.size)

        BlacklistDatabase(context).BlacklistDao().deleteAllEntities()
        // The list is now empty, but the card's application status byte is 1 instead of 7, so the
        // mark must come from the card itself.
        ShadowCardIsoDep.card = TestCard(appStatus = 1)::answer
        val blocked = readNFC(TestCard.tag(), context)
        assertEquals(TicketStatusLevel.BLACKLISTED_APPLICATION, blocked.status.ticketstatus)
        assertTrue(blocked.status.reason!!.contains("Status"))
    }

    @Test
    fun aCardAnsweringAnErrorStatusAsksForARetry() {
        // Every command, the first select included, gets the status word 6A82.
        ShadowCardIsoDep.card = { byteArrayOf(0x6A, 0x82.toByte()) }

        val data = readNFC(TestCard.tag(), context)

        assertEquals(TicketStatusLevel.ERROR, data.status.ticketstatus)
        assertEquals("NFC-Fehler Lesen der Karte abgebrochen, bitte erneut versuchen", data.status.reason)
        assertTrue(data.entitlements.isEmpty())
    }
}
