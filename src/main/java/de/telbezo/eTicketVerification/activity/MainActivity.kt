/*
 * Receives ticket data from NFC tags, and on devices where sunmiDevice() returns a non-empty
 * string also from a scanner, then parses it and posts the resulting ETicketData into
 * MainViewModel.eTicketData. onCreate sets up the view models, connector and listeners. onResume
 * enables NFC reader mode, foreground dispatch and AirIdListener registration, and onNewIntent
 * handles tags delivered by dispatch. Any uncaught exception relaunches the activity and ends the
 * process.
 */
package de.telbezo.eTicketVerification.activity

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.FirebaseApp
import de.telbezo.eTicketVerification.R
import de.telbezo.eTicketVerification.databinding.ActivityMainBinding
import de.telbezo.eTicketVerification.fragments.MainFragment
import de.telbezo.eTicketVerification.parse.datatypes.ETicketData
import de.telbezo.eTicketVerification.scanner.barcode.readBarcodeTicketData
import de.telbezo.eTicketVerification.scanner.nfc.readNFC
import de.telbezo.eTicketVerification.scanner.sunmi.sunmiDevice
import de.telbezo.eTicketVerification.scanner.sunmi.SupporterManager
import de.telbezo.eTicketVerification.util.AirIdListener
import de.telbezo.eTicketVerification.util.MyAnalytics
import de.telbezo.eTicketVerification.viewmodel.MainViewModel
import de.telbezo.eTicketVerification.viewmodel.MulticastViewModel
import de.lanbera.airiddriverandroid.utility.DeviceConnector
import java.util.Calendar
import kotlin.system.exitProcess

class MainActivity : AppCompatActivity() {
    private lateinit var viewBinding: ActivityMainBinding
    private lateinit var multicastViewModel: MulticastViewModel
    private lateinit var mainViewModel: MainViewModel
    private var nfcAdapter: NfcAdapter? = null
    lateinit var connector: DeviceConnector
    lateinit var supporterManager: SupporterManager<*>
    private lateinit var airIdListener: AirIdListener

    override fun onStart() {
        super.onStart()
        Log.d("bconnETicketverification", "onStart: ")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("bconnETicketverification", "onCreate: ")
        installSplashScreen()
        // Replaces the handler for every thread, so a crash anywhere prints its stack trace and
        // goes through restartApp instead of the system crash dialog.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            println("Error caught by global bconn exception handler:")
            error.printStackTrace()
            restartApp()
        }

        connector = DeviceConnector(applicationContext)
        airIdListener = AirIdListener(applicationContext)


        val validTill = Calendar.getInstance().apply {
            set(Calendar.MONTH, 7)
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.YEAR, 2023)
        }
        FirebaseApp.initializeApp(this)

        MyAnalytics.initialize(this)
        val paramBundle = Bundle()
        paramBundle.putString("control_app_start", "true")
        MyAnalytics.logEvent("custom_event", paramBundle)

        // Must be set before the scanner listener and the NFC callbacks run, because they post
        // into mainViewModel.
        mainViewModel = ViewModelProvider(this)[MainViewModel::class.java]

        supportFragmentManager.beginTransaction().apply {
            replace(R.id.container, MainFragment())

            commit()
        }

        viewBinding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        // supporterManager is assigned only here, so reading it on other devices throws
        // UninitializedPropertyAccessException.
        if(sunmiDevice() != "") {
            val scanListener: SupporterManager.IScanListener = object : SupporterManager.IScanListener {
                override fun onScannerResultChange(result: ByteArray?) {
                    // A null scanner result posts null to eTicketData.
                    val eTicketData = if (result != null) {
                        result.readBarcodeTicketData(applicationContext)
                    } else null

                    // postValue is used because it may be called from a background thread, unlike
                    // setValue.
                    mainViewModel.eTicketData.postValue(eTicketData)
                }

                override fun onScannerServiceConnected() {}
                override fun onScannerServiceDisconnected() {}
                override fun onScannerInitFail() { print("onScannerInitFail") }
            }
            supporterManager = SupporterManager<NFCCallback?>(this, scanListener)
        }

        multicastViewModel = ViewModelProvider(this)[MulticastViewModel::class.java]

        multicastViewModel.startDeviceSearch()
    }

    override fun onResume() {
        super.onResume()
        Log.d("bconnETickeverification", "onResume: ")

        // On these models nfcAdapter stays null, so the foreground dispatch below is skipped too.
        if(Build.MODEL == "T20" || Build.MODEL == "T10") {
            // Reader mode is not enabled on these models.
        } else {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this)

            if (nfcAdapter?.isEnabled == true) {
                // Reader mode accepts only NFC-A tags and skips the NDEF check. Its callback runs
                // off the main thread, so it uses postValue.
                nfcAdapter!!.enableReaderMode(
                    this, { tag: Tag? ->
                        if (tag != null) {
                            mainViewModel.eTicketData.postValue(readNFC(tag, applicationContext))
                        }
                    }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
            }
        }

        // SINGLE_TOP delivers dispatched tags to onNewIntent of this instance instead of starting
        // a new activity. FLAG_MUTABLE lets the system add the tag extras.
        val pendingIntent = PendingIntent.getActivity(this, 0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE)
        nfcAdapter?.enableForegroundDispatch(this, pendingIntent, nfcIntentFilters, null)

        // Runs on every resume. onNewIntent also registers the listener.
        connector.register(airIdListener)
    }

    /**
     * Set up at construction, so it is ready before onResume. TECH_DISCOVERED intents are matched
     * here but are not handled in onNewIntent.
     */
    private val nfcIntentFilters = arrayOf(
        IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
        IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
        IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
    )

    override fun onPause() {
        super.onPause()
        // Foreground dispatch must be turned off before the activity leaves the foreground.
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED || intent.action == NfcAdapter.ACTION_TAG_DISCOVERED) {
            // API 33 and later use the typed getter. Older versions use a cast that gives null for
            // a non-Tag extra.
            val tag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Parcelable>(NfcAdapter.EXTRA_TAG) as? Tag
            }
            // Runs for both handled actions, even when no tag was found.
            connector.register(airIdListener)
            if (tag != null) {
                mainViewModel.eTicketData.postValue(readNFC(tag, applicationContext))
            }
        }
    }

    private fun restartApp() {
        val i = Intent(applicationContext, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK starts a fresh task without the crashed activity stack.
        // exitProcess(0) then ends the old process.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(i)
        exitProcess(0)
    }
}
