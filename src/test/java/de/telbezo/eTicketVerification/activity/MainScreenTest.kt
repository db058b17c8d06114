/*
 * Drives the real MainActivity through MainScreen and checks what a user sees. The tests cover the
 * start screen and its menu, and scan results for a valid ticket, the same ticket again and random
 * bytes. They also cover each menu item's screen, the camera permission flow, the free scan limit,
 * the T20 validator layout, the Sunmi scan head broadcast, UDP messages and an NFC chip card. Each
 * test makes its screen through start(), so stop() can close it afterwards and fail on any
 * exception a thread left uncaught. Model and brand are set through ShadowBuild before start(), so
 * the activity is created as that device.
 */
package de.telbezo.eTicketVerification.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.nfc.NfcAdapter
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import com.common.apiutil.decode.DecodeReader
import de.telbezo.eTicketVerification.R
import de.telbezo.eTicketVerification.database.TicketDatabase
import de.telbezo.eTicketVerification.database.repositories.TicketDataRepository
import de.telbezo.eTicketVerification.fragments.AirIdFragment
import de.telbezo.eTicketVerification.fragments.BlacklistInfoFragment
import de.telbezo.eTicketVerification.fragments.SunmiAdFragment
import de.telbezo.eTicketVerification.fragments.ImpressumFragment
import de.telbezo.eTicketVerification.fragments.LicenseManagementFragment
import de.telbezo.eTicketVerification.fragments.MainFragment
import de.telbezo.eTicketVerification.fragments.PrivacyFragment
import de.telbezo.eTicketVerification.fragments.SunmiTipsFragment
import de.telbezo.eTicketVerification.fragments.UsageFragment
import de.telbezo.eTicketVerification.fragments.ValidationHistoryFragment
import de.telbezo.eTicketVerification.parse.datatypes.ValidityLevel
import de.telbezo.eTicketVerification.scanner.barcode.SampleBarcodes
import de.telbezo.eTicketVerification.scanner.nfc.ShadowCardIsoDep
import de.telbezo.eTicketVerification.scanner.nfc.TestCard
import de.telbezo.eTicketVerification.scanner.sunmi.SupporterManager
import de.telbezo.eTicketVerification.util.validityToText
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Holds only the latest screen start() made. A test that starts twice must end the first
     * screen itself, because stop() closes only this one.
     */
    private var screen: MainScreen? = null
    /**
     * A sample VDV-KA barcode valid from yesterday to 30 days on, used by the camera, T20, Sunmi
     * and UDP tests alike.
     */
    private val ticket = SampleBarcodes.vdvKa(110001, SampleBarcodes.daysFromNow(-1), SampleBarcodes.daysFromNow(30))

    private fun start() = MainScreen().also { screen = it }

    /**
     * close() runs first, so exceptions raised while the activity shuts down also reach uncaught
     * before it must be empty.
     */
    @After
    fun stop() {
        screen?.run {
            close()
            assertEquals(emptyList<Throwable>(), uncaught)
        }
    }

    /**
     * Only the view's own visibility counts, not its parents', unlike isShown.
     */
    private fun MainScreen.visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun MainScreen.text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsTheMainScreenWithItsMenu() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Installed before start(), so the activity already finds the package when it builds its
        // screen; the first assertion relies on it.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "de.telbezo.ticketprinter" })
        val screen = start()
        assertTrue("ticket printer button", screen.visible(R.id.bconn_button))
        assertFalse("scan button only on a Sunmi V2x", screen.visible(R.id.scanButton))
        assertEquals("eTicket Verification", screen.toolbar!!.title)
        val menu = screen.toolbar!!.menu
        assertTrue(menu.findItem(R.id.scan_history).isVisible)
        assertFalse("validator view only on T20/T10", menu.findItem(R.id.show_t20_view).isVisible)
        assertTrue(screen.visible(R.id.fab))
        assertTrue(screen.activity.findViewById<View>(R.id.fab).isClickable)
    }

    @Test
    fun aScannedTicketShowsItsCardAndTheSameTicketAgainWarnsOfADoubleScan() {
        val screen = start()
        screen.scan(ticket)
        val shown = screen.texts()
        // The whole list of texts is the failure message, so a missing word shows what was on
        // screen instead.
        assertTrue(shown.toString(), shown.contains("gültig"))
        assertTrue(shown.contains("Name: Erika Mustermann"))
        assertTrue(shown.any { it.startsWith("Gültig bis: ") })
        assertTrue(shown.any { it.startsWith("Produkt: 9999") })
        assertFalse(screen.visible(R.id.ticket_used_warning))

        // The same bytes a second time: the stored first scan makes the used warning and the
        // DOUBLE_SCAN text appear.
        screen.scan(ticket)
        assertTrue(screen.visible(R.id.ticket_used_warning))
        assertTrue(screen.text(R.id.ticket_used_warning).startsWith("Dieses Ticket wurde bereits um"))
        assertTrue(screen.texts().contains(ValidityLevel.DOUBLE_SCAN.validityToText()))
    }

    @Test
    fun randomBytesShowTheErrorInfo() {
        val screen = start()
        // Eight bytes that form no barcode: the information layout replaces the card list and
        // names the failure.
        screen.scan(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8))
        assertTrue(screen.visible(R.id.information_layout))
        assertFalse(screen.visible(R.id.card_list_view))
        assertTrue(screen.text(R.id.center_textview), screen.text(R.id.center_textview).contains("Kein gültiger Barcode erkannt"))
    }

    @Test
    fun eachMenuItemOpensItsScreen() {
        val screen = start()
        val screens = mapOf(
            R.id.impressum to ImpressumFragment::class.java, R.id.privacy to PrivacyFragment::class.java,
            R.id.sunmitips to SunmiTipsFragment::class.java, R.id.usage to UsageFragment::class.java,
            R.id.blacklist to BlacklistInfoFragment::class.java, R.id.license_management to LicenseManagementFragment::class.java,
            R.id.scan_history to ValidationHistoryFragment::class.java)
        // Each item is opened from the main screen, and popping the back stack after each check
        // returns there, so the next item's fragment is again the last one.
        for ((item, fragment) in screens) {
            screen.openMenu(item)
            // The last fragment in the manager's list is taken as the one on top.
            val top: Fragment = screen.activity.supportFragmentManager.fragments.last()
            assertEquals(fragment, top.javaClass)
            screen.activity.supportFragmentManager.popBackStackImmediate()
        }
        // Bluetooth is checked outside the map, and the check is followed by the advertise button,
        // a view on the main screen and not a menu item, and by legal info, which starts an
        // activity instead of a fragment.
        screen.openMenu(R.id.bluetooth)
        assertEquals(AirIdFragment::class.java, screen.activity.supportFragmentManager.fragments.last().javaClass)
        screen.activity.supportFragmentManager.popBackStackImmediate()
        screen.activity.findViewById<View>(R.id.advertiseshow).performClick()
        screen.idle()
        assertEquals(SunmiAdFragment::class.java, screen.activity.supportFragmentManager.fragments.last().javaClass)
        screen.openMenu(R.id.legal_info)
        // nextStartedActivity also removes the intent from Robolectric's queue of started
        // activities.
        assertEquals(OssLicensesMenuActivity::class.java.name, shadowOf(screen.activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun theCameraOpensOnceThePermissionsAreGranted() {
        val screen = start()
        // Unlike MainScreen.scan, nothing is granted before the click, so the activity asks for
        // its permissions.
        screen.activity.findViewById<View>(R.id.fab).performClick()
        val request = shadowOf(screen.activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.CAMERA))
        shadowOf(screen.activity.application).grantPermissions(*request.requestedPermissions)
        // Robolectric does not answer the request itself, so the callback is called by hand; each
        // entry of a new IntArray is 0, the value of PERMISSION_GRANTED.
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size))
        screen.idle()
        assertEquals("com.norviren.aztec.scanner.AztecScannerActivity",
            shadowOf(screen.activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun theFreeScanLimitTurnsTheCameraButtonOff() {
        // The scans are stored straight through the repository before any screen exists, so the
        // screens started below find them already there.
        val dao = TicketDatabase.invoke(ApplicationProvider.getApplicationContext<Context>()).TicketDao()
        // scans are keyed by their time stamp: one a millisecond at most
        repeat(4) { TicketDataRepository.insertTicketData(dao, ValidityLevel.VALID, "code$it", "scan $it"); Thread.sleep(2) }
        // Four stored scans leave the camera button usable. This screen is ended by hand because
        // the next start() replaces it in screen.
        start().run {
            assertTrue(activity.findViewById<View>(R.id.fab).isClickable)
            controller.pause().stop().destroy()
        }
        // A fifth scan: the next start turns the button off and shows the no-license info, so four
        // stored scans allow the camera and five do not.
        TicketDataRepository.insertTicketData(dao, ValidityLevel.VALID, "code5", "scan 5")
        val screen = start()
        assertFalse(screen.activity.findViewById<View>(R.id.fab).isClickable)
        assertTrue(screen.visible(R.id.no_license_info))
    }

    @Test
    fun onAT20TheValidatorLayoutShowsTheResultOfTheBarcodeReader() {
        ShadowBuild.setModel("T20")
        // A MediaInfo for any source lets each MediaPlayer the activity creates accept its data
        // source under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val screen = start()
        val layout = screen.activity.findViewById<View>(R.id.t20_constraint_layout)
        // createdFromResId tells which drawable the background was made from, so the layout's
        // state is read through its background.
        assertEquals(R.drawable.ticketvalidator_ready, shadowOf(layout.background).createdFromResId)
        var tries = 0
        // The decode is repeated until the background leaves the ready drawable, at most 100
        // times, so the assertion below reports a failure instead of the loop hanging.
        while (shadowOf(layout.background).createdFromResId == R.drawable.ticketvalidator_ready && tries++ < 100) {
            DecodeReader.decoded(ticket)
            screen.idle()
        }
        assertEquals(R.drawable.ticketvalidator_valid, shadowOf(layout.background).createdFromResId)
        // Waits out the three seconds after which the layout must be back in its ready state.
        Thread.sleep(3000)
        tries = 0 // the reset's main-thread step may come late on a busy machine
        while (shadowOf(layout.background).createdFromResId != R.drawable.ticketvalidator_ready && tries++ < 50) screen.idle()
        assertEquals("ready again after 3 s", R.drawable.ticketvalidator_ready, shadowOf(layout.background).createdFromResId)

        // Three taps on the settings button switch to the full layout, whose toolbar may only
        // exist after some idling, hence the loop.
        repeat(3) { screen.activity.findViewById<View>(R.id.t20_settings_button).performClick() }
        var waited = 0
        while (screen.toolbar == null && waited++ < 50) screen.idle()
        assertTrue("three taps show the full layout", screen.toolbar!!.menu.findItem(R.id.show_t20_view).isVisible)
        screen.openMenu(R.id.show_t20_view)
        assertTrue(screen.visible(R.id.t20_constraint_layout))
    }

    @Test
    fun onASunmiHandheldTheScanHeadsBytesAreShown() {
        ShadowBuild.setBrand("SUNMI")
        ShadowBuild.setModel("V2s")
        val screen = start()
        // The ticket bytes arrive as a broadcast with SupporterManager's action and byte extra, as
        // the scan head of a V2s would send them.
        screen.activity.sendBroadcast(Intent(SupporterManager.ACTION_DATA).putExtra(SupporterManager.EXTRA_BYTES, ticket))
        screen.idle()
        assertTrue(screen.texts().contains("Name: Erika Mustermann"))
    }

    @Test
    fun eachResultIsSentAsUdpTextAndMessagesFromOtherDevicesAreReceived() {
        // The peer is bound to port 9876 before start(), so it already listens when the scan's
        // result is sent. The 5 s timeout makes receive fail instead of waiting forever.
        MulticastSocket(9876).use { peer ->
            peer.soTimeout = 5000
            val screen = start()
            screen.scan(ticket)
            val packet = DatagramPacket(ByteArray(1024), 1024)
            peer.receive(packet)
            val text = String(packet.data, 0, packet.length)
            // 16777343 is 0x0100007f, the ipAddress MainScreen sets in the shadow DHCP info,
            // written in decimal. It is followed by # and the result text with the holder's name.
            assertTrue(text, text.startsWith("16777343#") && text.contains("Erika Mustermann"))

            // A message in the same number#text form, sent to port 9876 on loopback, where the app
            // must receive it for the toast below.
            val message = "2130706433#Ticket gesperrt".toByteArray()
            peer.send(DatagramPacket(message, message.size, InetAddress.getLoopbackAddress(), 9876))
            var tries = 0
            // The toast only shows once the app has handled the packet, so the test idles until it
            // appears, at most 100 times.
            while (!ShadowToast.showedToast("Ticket gesperrt") && tries++ < 100) screen.idle()
            assertTrue("the message from the other device is shown", ShadowToast.showedToast("Ticket gesperrt"))
        }
    }

    @Test
    @Config(shadows = [ShadowCardIsoDep::class])
    fun aChipCardHeldToThePhoneShowsItsEntitlements() {
        val screen = start()
        // The shadow IsoDep answers through TestCard.answer. It is set before the tag intent
        // arrives, because the card is read when that intent comes.
        ShadowCardIsoDep.card = TestCard()::answer
        // The tag reaches the already running activity through onNewIntent.
        screen.controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, TestCard.tag()))
        screen.idle()
        val shown = screen.texts()
        // The products of both entitlements on the card, 9999 and 1234, must be shown.
        assertTrue(shown.toString(), shown.any { it.startsWith("Produkt: 9999") } && shown.any { it.startsWith("Produkt: 1234") })
    }
}
