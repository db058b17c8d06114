/*
 * Checks the route from ScannerLauncher to the view model. A Sunmi scanner intent is started,
 * Robolectric feeds back a result list holding one Aztec code, and the view model must then hold
 * what readBarcodeTicketData makes of that code.
 */
package de.telbezo.eTicketVerification.util

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import de.telbezo.eTicketVerification.scanner.barcode.readBarcodeTicketData
import de.telbezo.eTicketVerification.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class SunmiScannerAppTest {

    @Test
    fun onASunmiModelTheScannerAppsResultListReachesTheBarcodeReader() {
        // Brand and model are set before the activity and the launcher are built, so any code that
        // reads android.os.Build sees a Sunmi V2s.
        ShadowBuild.setBrand("SUNMI")
        ShadowBuild.setModel("V2s")
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        val activity = controller.get()
        val viewModel = MainViewModel(activity.application)
        val launcher = ScannerLauncher(activity, viewModel, activity)
        controller.start().resume()

        launcher.launchActivity(Intent("com.sunmi.scanner.qrscanner"))
        // receiveResult needs the very intent that was started for a result, so that the answer is
        // routed back to the launcher.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val code = "#UT01 sample"
        val result = Intent().putExtra("data", arrayListOf(hashMapOf("TYPE" to "AZTEC", "VALUE" to code)))
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result)
        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(viewModel.eTicketData.value)
        // The expected value comes from parsing the same bytes directly, so this checks the route
        // and not the parse.
        assertEquals(code.toByteArray().readBarcodeTicketData(activity), viewModel.eTicketData.value)
    }
}
