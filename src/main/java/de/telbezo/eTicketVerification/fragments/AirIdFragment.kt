/*
 * Lets the user scan for AirId card terminals, connect to one, and send a test APDU to a card in
 * it. The connect button releases any earlier terminals and starts a scan on a worker thread, and
 * each found terminal's name is added once to the list on the UI thread. Tapping a name restarts
 * the activity's shared DeviceConnector for that name. onConnected stores the terminal that the
 * send button's worker thread then waits on. The fragment registers itself with the connector and
 * as scan listener, so those events arrive through its override methods.
 */
package de.telbezo.eTicketVerification.fragments

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import de.telbezo.eTicketVerification.activity.MainActivity
import de.telbezo.eTicketVerification.databinding.FragmentAiridBinding
import de.telbezo.eTicketVerification.parse.util.hexStringToByteArray
import de.telbezo.eTicketVerification.viewmodel.MainViewModel
import de.lanbera.airiddriverandroid.AirIdCardTerminal
import de.lanbera.airiddriverandroid.AirIdCardTerminals
import de.lanbera.airiddriverandroid.AirIdScanListener
import de.lanbera.airiddriverandroid.ota.UpdateStateListener
import de.lanbera.airiddriverandroid.ota.Version
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner
import de.lanbera.airiddriverandroid.smartcardio.Card
import de.lanbera.airiddriverandroid.smartcardio.CommandAPDU
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory
import de.lanbera.airiddriverandroid.utility.DeviceConnector
import de.lanbera.airiddriverandroid.utility.DeviceListener

class AirIdFragment : Fragment(), DeviceListener, UpdateStateListener, AirIdScanListener {

    /**
     * Backing list of the adapter: names are added in place, so the adapter must be notified after
     * each change.
     */
    private var terminals: ArrayList<String> = ArrayList()
    private var r: Set<BroadcastReceiver> = HashSet()

    private lateinit var viewBinding: FragmentAiridBinding
    private lateinit var listAdapter: ArrayAdapter<String>
    private lateinit var connector: DeviceConnector
    private lateinit var connectedDevice: AirIdCardTerminal
    private lateinit var mainViewModel: MainViewModel

    private var airIdCardTerminals: AirIdCardTerminals? = null
    private var launcher: ActivityResultLauncher<Intent>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this is the same instance the activity and its other
        // fragments get.
        mainViewModel = ViewModelProvider(requireActivity())[MainViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        viewBinding = FragmentAiridBinding.inflate(inflater)

        listAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, terminals)
        viewBinding.scannedDeviceListView.adapter = listAdapter
        viewBinding.scannedDeviceListView.setOnItemClickListener { parent: AdapterView<*>, _: View?, position: Int, _: Long ->
            val item = parent.getItemAtPosition(position) as String
            connect(item)
        }
        viewBinding.sendButton.setOnClickListener { runAPDUTest() }
        // Stays off until a terminal is found or connected; a new scan or a lost link turns it off
        // again.
        viewBinding.sendButton.isEnabled = false

        // Throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        connector = (activity as MainActivity).connector
        connector.enableReconnect(true)
        connector.enablePairing(true)
        // Registering routes the connector's DeviceListener callbacks to this fragment.
        connector.register(this)

        viewBinding.connectButton.setOnClickListener { scan() }

        return viewBinding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // A scan still running ends with the screen, and the terminals it found are released, off
        // the main thread as in scan().
        val scanned = airIdCardTerminals
        Thread { scanned?.release() }.start()
    }

    private fun scan() {
        // Stops any running connection attempt before the list is cleared and scanning restarts.
        connector.stop()
        viewBinding.sendButton.isEnabled = false
        terminals.clear()
        listAdapter.notifyDataSetChanged()

        Thread {
            // Releases terminals from a previous scan before a new set replaces them; on the first
            // scan the field is null and nothing happens.
            airIdCardTerminals?.release()
            airIdCardTerminals = TerminalFactory.getInstanceAirId(requireContext().applicationContext).terminals() as AirIdCardTerminals
            // Results come back through onDeviceFound, which is why this fragment is passed as
            // listener.
            airIdCardTerminals!!.startScan(this, AirIdCardTerminalScanner.Mode.Bounded, AirIdCardTerminalScanner.Mode.Auto)
        }.start()
    }

    private fun connect(name: String) {
        // Stop, then setName, then start: the connector is restarted so that it targets only the
        // tapped name.
        connector.stop()
        connector.setName(name)
        connector.start()
    }

    override fun onStarted() {
    }

    override fun onScanning(name: String) {
        viewBinding.sendButton.isEnabled = false
    }

    override fun onPairing(terminal: AirIdCardTerminal) {
    }

    override fun onPaired(terminal: AirIdCardTerminal, paired: Boolean) {
    }

    override fun onConnected(terminal: AirIdCardTerminal) {
        // Kept for runAPDUTest; before the first connection this lateinit field is unset.
        connectedDevice = terminal
        viewBinding.sendButton.isEnabled = true
    }

    override fun onLost(terminal: AirIdCardTerminal?) {
        viewBinding.sendButton.isEnabled = false
    }

    override fun onStopped(hasStopped: Boolean) {
    }

    override fun onDetached() {
        viewBinding.sendButton.isEnabled = false
    }

    override fun onScanFailed(errorCode: Int) {
    }

    override fun onScanStopped() {
    }

    override fun onDeviceFound(terminal: AirIdCardTerminal) {
        // The scan was started from a worker thread, so the list, the adapter and the views are
        // updated on the UI thread; once the screen has closed, nothing is shown.
        activity?.runOnUiThread {
            // Names already listed are skipped, so a terminal reported more than once appears
            // once.
            if (!terminals.contains(terminal.name)) {
                terminals.add(terminal.name)
                listAdapter.notifyDataSetChanged()
                viewBinding.sendButton.isEnabled = true
            }
        }
    }

    override fun onFound(terminal: AirIdCardTerminal) {
    }

    override fun onProgress(progress: Float) {
    }

    override fun onError(message: String?) {
    }

    override fun onUpToDate(version: Version?) {
    }

    override fun onUpdateAvailable(version: Version?, newVersion: Version?): Boolean {
        return false
    }

    override fun onUpdateAborted() {
    }

    override fun onUpdateFinished() {
    }

    private fun runAPDUTest() {
        // Runs off the UI thread because the waits and the card exchange block.
        Thread {
            try {
                // Each wait is capped at 10 s, so up to 20 s can pass before the card is
                // connected; if either wait times out, nothing is sent.
                if (connectedDevice.waitForConnection(10000L)) {
                    if (connectedDevice.waitForCardPresent(10000L)) {
                        val card = connectedDevice.connect("*")
                        card.atr
                        card.protocol
                        val channel = card.basicChannel
                        // SELECT command by application identifier
                        channel.transmit(CommandAPDU("00A404000CD2760001354B41534D30310000".hexStringToByteArray()))
                        card.disconnect(true)
                    }
                }
            } catch (e: Exception) {
                // This also catches the error raised when no terminal has connected yet, since
                // connectedDevice is then unset.
                e.printStackTrace()
            }
        }.start()
    }

    override fun onCardInserted(terminal: AirIdCardTerminal, card: Card) {
    }

    override fun onCardRemoved(terminal: AirIdCardTerminal) {
    }

    override fun onDisconnected(terminal: AirIdCardTerminal) {
    }
}
