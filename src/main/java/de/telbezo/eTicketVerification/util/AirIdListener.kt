/*
 * Every reported event passes through show, which logs the message under the AirIdListener tag and
 * toasts it with the context given at construction. Discovery, connection, disconnection, card
 * insertion and removal, the pairing outcome, scanning and errors are reported. Detaching, losing
 * a reader, starting to pair, starting and stopping stay silent.
 */
package de.telbezo.eTicketVerification.util

import android.content.Context
import android.util.Log
import android.widget.Toast
import de.lanbera.airiddriverandroid.AirIdCardTerminal
import de.lanbera.airiddriverandroid.smartcardio.Card
import de.lanbera.airiddriverandroid.utility.DeviceListener

/**
 * App-wide listener of the AirID DeviceConnector: tells the user, by a short toast, what happens
 * to the reader and its card, whichever screen is open. DeviceConnector calls it on the UI thread.
 */
class AirIdListener(private val context: Context) : DeviceListener {

    private fun show(message: String) {
        Log.i("AirIdListener", message)
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDetached() {
    }

    override fun onCardInserted(terminal: AirIdCardTerminal, card: Card) {
        show("Card inserted in ${terminal.name}")
    }

    override fun onCardRemoved(terminal: AirIdCardTerminal) {
        show("Card removed from ${terminal.name}")
    }

    override fun onConnected(terminal: AirIdCardTerminal) {
        show("Connected to ${terminal.name}")
    }

    override fun onDisconnected(terminal: AirIdCardTerminal) {
        show("Disconnected from ${terminal.name}")
    }

    override fun onError(description: String?) {
        // The string template shows a null description as the text null.
        show("Card reader error: $description")
    }

    override fun onFound(terminal: AirIdCardTerminal) {
        show("Connecting to ${terminal.name}")
    }

    override fun onLost(terminal: AirIdCardTerminal) {
    }

    override fun onPaired(device: AirIdCardTerminal, success: Boolean) {
        // The success flag picks between the two messages, and both name the device.
        show(if (success) "Paired with ${device.name}" else "Pairing with ${device.name} declined")
    }

    override fun onPairing(terminal: AirIdCardTerminal) {
    }

    override fun onScanning(name: String?) {
        // A null name likewise reads as null.
        show("Searching for $name")
    }

    override fun onStarted() {
    }

    override fun onStopped(isAutoStop: Boolean) {
    }
}
