/*
 * Drives the Bluetooth screen of a Robolectric main screen through shadowed Bluetooth. Each test
 * sets the bonded readers, queues LE advertisements in the shadow scanner, presses the connect
 * button and reads the list the screen fills. setUp must let the SAM search finish before the menu
 * opens, and tearDown stops the connector before it closes the screen. All waiting goes through
 * waitUntil, which keeps idling the main looper so the screen's posted work runs between checks.
 * Once the list settles, a short sleep and one more idle catch posts that arrive late.
 */
package de.telbezo.eTicketVerification.fragments

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import de.telbezo.eTicketVerification.R
import de.telbezo.eTicketVerification.activity.MainScreen
import de.telbezo.eTicketVerification.sam.SamHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/** Opens the Bluetooth screen from the real MainActivity's menu, as the app does. */
@RunWith(RobolectricTestRunner::class)
class AirIdFragmentTest {
    /**
     * Created anew in setUp for each test; tearDown requires its uncaught list to be empty, so any
     * throwable that escapes the screen fails the test.
     */
    private lateinit var screen: MainScreen
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    @Before
    fun setUp() {
        // a phone without NFC: MainActivity registers its AirIdListener, which toasts the reader's state, all the same
        shadowOf(adapter).setEnabled(true)
        // Threads alive before the screen exists; only threads started after this snapshot are
        // waited for below.
        val before = Thread.getAllStackTraces().keys
        screen = MainScreen()
        // SamHandler looks for an AirID reader with a SAM on a thread of its own when the main screen starts
        // (3 s); that search ends first, even where the start outlasts it. A new thread that hasn't run yet has no stack.
        waitUntil {
            // A new thread counts as pending while it is still in SamHandler code or has not run
            // yet, so the wait cannot pass before the search thread has even begun.
            Thread.getAllStackTraces().filterKeys { it !in before }.values
                .none { stack -> stack.isEmpty() || stack.any { it.className.startsWith(SamHandler::class.java.name) } }
        }
        screen.openMenu(R.id.bluetooth)
    }

    @After
    fun tearDown() {
        // The connector is stopped, and its end awaited, before the screen closes, so no
        // connection attempt outlives the closed screen.
        screen.activity.connector.stop()
        waitUntil { !screen.activity.connector.isRunning }
        screen.close()
        assertEquals(emptyList<Throwable>(), screen.uncaught.toList())
    }

    private fun view(id: Int): View = screen.activity.requireViewById(id)

    private fun names(): List<String> {
        val list = view(R.id.scanned_device_list_view) as ListView
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
    }

    /**
     * Idles before testing the condition, so posted work the condition depends on runs first. It
     * tests before checking the deadline, so a condition met on the last pass still succeeds. The
     * default is 15000 ms, polling every 20 ms.
     */
    private fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun leScanner() = shadowOf(adapter.bluetoothLeScanner) as ShadowBluetoothLeScanner

    /**
     * An LE device with the given name, used both for the bonded set and for advertisements.
     */
    private fun reader(address: String, name: String): BluetoothDevice =
        adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setType(BluetoothDevice.DEVICE_TYPE_LE)
        }

    /** An advertisement of the reader's GATT service (flags, 128-bit service UUID, name). */
    private fun advertisement(device: BluetoothDevice): ScanResult {
        val uuid = UUID.fromString("723E2EE5-F0AA-4F13-A557-6B3F0E916803")
        val name = device.name.toByteArray()
        // Sized for three structures: the first three bytes for the flags; 18 for the UUID (its
        // length and type bytes plus 16 bytes, written as two little-endian longs with the low
        // half first); and 2 plus the name. The name's length byte also counts its type byte,
        // hence name.size + 1.
        val bytes = ByteBuffer.allocate(3 + 18 + 2 + name.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(byteArrayOf(2, 1, 6, 17, 7)).putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits)
            .put((name.size + 1).toByte()).put(9).put(name).array()
        // parseFromBytes is called by reflection to turn the raw bytes into the ScanRecord a scan
        // would deliver, given RSSI -55 and timestamp 0 below.
        val record = ReflectionHelpers.callStaticMethod<ScanRecord>(ScanRecord::class.java, "parseFromBytes",
            ReflectionHelpers.ClassParameter.from(ByteArray::class.java, bytes))
        return ScanResult(device, record, -55, 0L)
    }

    private fun scanFor(vararg scanned: BluetoothDevice) {
        // the shadow hands its results to every LE scan started later
        scanned.forEach { leScanner().addScanResult(advertisement(it)) }
        view(R.id.connect_button).performClick()
        // Waiting first for a callback to appear and then for it to go away means this returns
        // only after one complete scan, not before the click's scan has started.
        waitUntil { leScanner().scanCallbacks.isNotEmpty() }
        // the LE scan lasts 3 s, then the bonded readers are listed
        waitUntil { leScanner().scanCallbacks.isEmpty() }
    }

    @Test
    fun connectButtonListsBondedAndScannedReaders() {
        // The headset is bonded but must not appear in the list, and the scanned reader is
        // expected before the bonded one.
        shadowOf(adapter).setBondedDevices(setOf(reader("00:11:22:33:44:01", "AirID 1234"), reader("00:11:22:33:44:03", "Headset")))
        scanFor(reader("00:11:22:33:44:02", "AID2-5678"))
        waitUntil { names().size == 2 }
        // The first moment with two names may not be final; the pause and the idle let late posts
        // land before the exact order is checked.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("AID2-5678", "AirID 1234"), names())
        assertTrue(view(R.id.send_button).isEnabled)
    }

    @Test
    fun aNewScanWithNoReaderEmptiesTheListAndTheScanEnds() {
        shadowOf(adapter).setBondedDevices(setOf(reader("00:11:22:33:44:01", "AirID 1234")))
        scanFor()
        waitUntil { names().size == 1 }
        shadowOf(adapter).setBondedDevices(emptySet())
        // This second scan finds nothing scanned or bonded, and it must clear the name the first
        // scan left.
        scanFor()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), names())
        // Checks the rendered rows as well as the adapter, so stale rows left on screen fail too.
        assertEquals("rows shown", 0, (view(R.id.scanned_device_list_view) as ListView).childCount)
        assertFalse(view(R.id.send_button).isEnabled)
    }

    @Test
    fun leavingTheScreenEndsItsScan() {
        shadowOf(adapter).setBondedDevices(setOf(reader("00:11:22:33:44:01", "AirID 1234")))
        view(R.id.connect_button).performClick()
        waitUntil { leScanner().scanCallbacks.isNotEmpty() }
        // Timed from the back press: the scan must stop within 2000 ms, sooner than its 3 s run.
        val left = System.currentTimeMillis()
        screen.activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { leScanner().scanCallbacks.isEmpty() }
        assertTrue("the 3 s scan ends with the screen", System.currentTimeMillis() - left < 2000)
        Thread.sleep(500) // the bonded readers are listed after the scan
        // This idle runs the listing after the screen has gone; tearDown's check on uncaught
        // throwables covers it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tappingANameStartsTheConnectorWhichReportsBack() {
        shadowOf(adapter).setBondedDevices(setOf(reader("00:11:22:33:44:01", "AirID 1234")))
        scanFor()
        waitUntil { names() == listOf("AirID 1234") }
        val list = view(R.id.scanned_device_list_view) as ListView
        // The click starts the connector at once, before any looper idle, which the next line
        // relies on.
        list.performItemClick(list.getChildAt(0), 0, 0)
        assertTrue(screen.activity.connector.isRunning)
        waitUntil { ShadowToast.showedToast("Connecting to AirID 1234") }
        // Sending stays disabled while the connection is being made.
        assertFalse(view(R.id.send_button).isEnabled)
        // the reader never answers: switching Bluetooth off ends the connection attempt
        shadowOf(adapter).setBondedDevices(emptySet())
        shadowOf(adapter).setEnabled(false)
        // After disabling the adapter in the shadow, the test announces the state change by
        // sending ACTION_STATE_CHANGED itself.
        screen.activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        waitUntil { ShadowToast.showedToast("Card reader error: Connection Error") }
    }

    @Test
    fun sendButtonWithoutConnectedReaderEndsWithoutCrash() {
        shadowOf(adapter).setBondedDevices(setOf(reader("00:11:22:33:44:01", "AirID 1234")))
        scanFor()
        waitUntil { view(R.id.send_button).isEnabled }
        // The reader is only listed, not connected. The click must leave the list unchanged and,
        // as tearDown checks, throw nothing.
        view(R.id.send_button).performClick()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("AirID 1234"), names())
    }
}
