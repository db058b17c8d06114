package de.telbezo.eTicketVerification.scanner.sunmi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.KeyEvent
import androidx.core.content.ContextCompat

/**
 * Reaches the scan head of a Sunmi device. The device's scanner service broadcasts each code it reads,
 * as text in the "data" extra and as raw bytes in "source_byte"; the bytes go to the listener. Receiving
 * starts when the manager is made.
 */
class SupporterManager<T>(private val context: Context, private var listener: IScanListener?) : IScannerManager {

    interface IScanListener {
        fun onScannerResultChange(result: ByteArray?)
        fun onScannerServiceConnected()
        fun onScannerServiceDisconnected()
        fun onScannerInitFail()
    }

    private var receiving = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val result = intent.getByteArrayExtra(EXTRA_BYTES) ?: intent.getStringExtra(EXTRA_TEXT)?.toByteArray()
            listener?.onScannerResultChange(result)
        }
    }

    init {
        init()
    }

    override fun init() = scannerEnable(true)

    override fun scannerEnable(enable: Boolean) {
        if (enable == receiving) return
        if (enable) {
            ContextCompat.registerReceiver(context, receiver, IntentFilter(ACTION_DATA), ContextCompat.RECEIVER_EXPORTED)
        } else {
            context.unregisterReceiver(receiver)
        }
        receiving = enable
        if (enable) listener?.onScannerServiceConnected() else listener?.onScannerServiceDisconnected()
    }

    // The scan head itself is triggered by the device's scan keys; the app only takes or stops taking
    // its results.
    override fun singleScan(bool: Boolean) = scannerEnable(bool)

    override fun continuousScan(bool: Boolean) = scannerEnable(bool)

    override fun setScannerListener(listener: IScanListener?) {
        this.listener = listener
    }

    // Model, transfer type, mode and trigger keys are settings of the device's scanner service, made in
    // its own settings; results come by broadcast whatever they are.
    override fun getScannerModel(): Int = 0

    override fun setDataTransferType(type: String) {}

    override fun setScanMode(mode: String) {}

    override fun sendKeyEvent(key: KeyEvent?) {}

    override fun recycle() = scannerEnable(false)

    companion object {
        const val ACTION_DATA = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED"
        const val EXTRA_TEXT = "data"
        const val EXTRA_BYTES = "source_byte"
    }
}
