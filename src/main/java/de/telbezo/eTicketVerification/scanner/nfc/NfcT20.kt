/*
 * Runs a polling loop that reads tickets from cards through the device's Nfc reader and posts each
 * result to the MainViewModel. start opens the reader, waits for a card, passes transceiveT20 to
 * the shared transceifeNfc routine and posts the returned ETicketData. stop sets a flag that the
 * loop checks before each pass.
 */
package de.telbezo.eTicketVerification.scanner.nfc

import android.content.Context
import android.util.Log

import com.common.apiutil.nfc.Nfc

import de.telbezo.eTicketVerification.parse.datatypes.TicketStatusLevel
import de.telbezo.eTicketVerification.parse.util.toHex
import de.telbezo.eTicketVerification.sam.APDUResponse
import de.telbezo.eTicketVerification.viewmodel.MainViewModel

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.coroutineScope

class NfcT20(private val nfc: Nfc, private val viewModel: MainViewModel, private val context: Context) {
    /**
     * The loop checks this only at its top, so stop takes effect once the current pass has
     * finished.
     */
    private var shouldStop = false

    suspend fun start(): Unit = coroutineScope {
        while (!shouldStop) {
            Log.d("READ_NFC", "START")
            try {
                nfc.open()
                val atr = nfc.activate(-1)
                if (atr != null) {
                    val data = transceifeNfc(::transceiveT20,this@NfcT20.context );
                    viewModel.eTicketData.postValue(data)
                    Log.d("READ_NFC", "Data received")
                    if (data.status.ticketstatus != TicketStatusLevel.ERROR) {
                        // After a read that is not an error, the loop pauses three seconds and
                        // blocks the coroutine's thread. ERROR results go straight on to the next
                        // read.
                        TimeUnit.SECONDS.sleep(3)
                    }
                }
            } catch (e: Exception) {
                // Any failure is only logged, and the loop keeps polling.
                Log.d("READ_NFC", "ERROR")
            } finally {
                nfc.close()
            }
            nfc.close()
            Log.d("READ_NFC", "STOP")
        }
        nfc.close()
    }

    fun stop() {
        shouldStop = true
    }

    private fun transceiveT20(pSendAPDU: ByteArray): APDUResponse {
        Log.d("bconn NFC T20 command:", "NFC command:" + pSendAPDU.toHex())

        val responseBytes = nfc.transmit(pSendAPDU, pSendAPDU.size)

        val response = APDUResponse(responseBytes)
        Log.d("bconn NFC T20  response:", "NFC response: " + response.bytes.toHex())
        return  response
    }
}
