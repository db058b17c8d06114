package de.telbezo.eTicketVerification.scanner

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.telbezo.eTicketVerification.scanner.sunmi.SupporterManager
import de.telbezo.eTicketVerification.scanner.sunmi.sunmiDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class SunmiScanHeadTest {

    @Test
    fun onASunmiModelTheScanHeadsBytesReachTheListener() {
        ShadowBuild.setBrand("SUNMI")
        ShadowBuild.setModel("V2s")
        assertEquals("V2s", sunmiDevice())

        val context = ApplicationProvider.getApplicationContext<Context>()
        val results = mutableListOf<ByteArray?>()
        SupporterManager<Any>(context, object : SupporterManager.IScanListener {
            override fun onScannerResultChange(result: ByteArray?) { results.add(result) }
            override fun onScannerServiceConnected() {}
            override fun onScannerServiceDisconnected() {}
            override fun onScannerInitFail() {}
        })

        val code = byteArrayOf(0x23, 0x55, 0x54, 0x01, 0x00, 0xFF.toByte())
        context.sendBroadcast(Intent(SupporterManager.ACTION_DATA).putExtra("source_byte", code).putExtra("data", "ignored"))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, results.size)
        assertArrayEquals(code, results[0])

        ShadowBuild.setBrand("Telpo")
        assertEquals("", sunmiDevice())
    }
}
