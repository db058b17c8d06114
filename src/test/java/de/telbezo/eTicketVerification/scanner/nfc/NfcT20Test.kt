/*
 * Runs NfcT20's start() on its own thread against the reader of com.common.apiutil.nfc and puts a
 * TestCard into the field. It waits until the view model holds ticket data, then stops the loop
 * and checks the status and the entitlements.
 */
package de.telbezo.eTicketVerification.scanner.nfc

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.common.apiutil.nfc.Nfc
import de.telbezo.eTicketVerification.parse.datatypes.ParsedEntitlement
import de.telbezo.eTicketVerification.parse.datatypes.TicketStatusLevel
import de.telbezo.eTicketVerification.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NfcT20Test {

    @Test
    fun aCardInTheValidatorsFieldReachesTheViewModelThroughThePollingLoop() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val viewModel = MainViewModel(app)
        val nfcT20 = NfcT20(Nfc(app), viewModel, app)
        val loop = thread { runBlocking { nfcT20.start() } }

        Nfc.presentCard(byteArrayOf(0x3B, 0x8A.toByte()), TestCard()::answer)
        val deadline = System.currentTimeMillis() + 20_000
        while (viewModel.eTicketData.value == null && System.currentTimeMillis() < deadline) {
            // Runs the tasks posted to the main looper, so a value handed over from the loop's
            // thread becomes visible here.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        nfcT20.stop()
        Nfc.removeCard()
        // All Nfc instances share one reader, so close() here ends any pending activate(). One 20
        // s deadline bounds both waits.
        while (loop.isAlive && System.currentTimeMillis() < deadline) {
            Nfc(app).close()
            loop.join(100)
        }

        val data = viewModel.eTicketData.value!!
        assertEquals(TicketStatusLevel.VALID, data.status.ticketstatus)
        // The order follows the card's priority list: entitlement 1 is product 9999 and
        // entitlement 2 is product 1234.
        assertEquals(listOf("9999", "1234"), data.entitlements.map { (it as ParsedEntitlement).productID })
        assertFalse(loop.isAlive)
    }
}
