/*
 * Runs the app's main scan screen. It picks one of two layouts by device model and arguments,
 * starts the scanners (camera launcher, built-in decode reader, NFC) and handles each ETicketData
 * that reaches MainViewModel.eTicketData. The observer registered in onCreate settles a
 * ValidityLevel, shows the result, stores it through TicketDataRepository and starts an upload. On
 * "T20"/"T10" models it also sets the background, sound and LEDs, then resets after a delay.
 * onCreate prepares databases, the blacklist download, licensing and the SAM handler; onStart
 * wires listeners and hardware, and onStop releases the hardware again.
 */
package de.telbezo.eTicketVerification.fragments

import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.WindowCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.norviren.aztec.scanner.AztecScannerActivity
import com.common.apiutil.CommonException
import com.common.apiutil.decode.DecodeReader
import com.common.apiutil.nfc.Nfc
import com.common.apiutil.pos.CommonUtil
import com.common.apiutil.system.SystemApiUtil
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.jakewharton.rxbinding4.view.clicks

import de.telbezo.eTicket.creation.database.downloadhandler.downloadAndSaveLatestBlacklist
import de.telbezo.eTicket.creation.database.downloadhandler.getCurrentBlackListDateFormatted
import de.telbezo.eTicket.creation.database.downloadhandler.getCurrentBlackListDownloadDate
import de.telbezo.eTicketVerification.R
import de.telbezo.eTicketVerification.activity.MainActivity
import de.telbezo.eTicketVerification.database.BlacklistDatabase
import de.telbezo.eTicketVerification.database.LocksDatabase
import de.telbezo.eTicketVerification.database.TicketDatabase
import de.telbezo.eTicketVerification.database.daos.BlacklistDao
import de.telbezo.eTicketVerification.database.daos.LocksDao
import de.telbezo.eTicketVerification.database.daos.OrgDao
import de.telbezo.eTicketVerification.database.daos.TicketDao
import de.telbezo.eTicketVerification.database.repositories.TicketDataRepository
import de.telbezo.eTicketVerification.databinding.FragmentMainBinding
import de.telbezo.eTicketVerification.databinding.FragmentMainT20Binding
import de.telbezo.eTicketVerification.fragments.adapter.EntitlementAdapter
import de.telbezo.eTicketVerification.parse.datatypes.ETicketData
import de.telbezo.eTicketVerification.parse.datatypes.ParsedEntitlement
import de.telbezo.eTicketVerification.parse.datatypes.TicketStatusLevel
import de.telbezo.eTicketVerification.parse.datatypes.ValidityLevel
import de.telbezo.eTicketVerification.parse.datatypes.blacklistedApplicationData
import de.telbezo.eTicketVerification.sam.SamHandler
import de.telbezo.eTicketVerification.scanner.barcode.readBarcodeTicketData
import de.telbezo.eTicketVerification.scanner.nfc.NfcT20
import de.telbezo.eTicketVerification.scanner.sunmi.sunmiDevice
import de.telbezo.eTicketVerification.util.ApiUrl
import de.telbezo.eTicketVerification.util.DateFormats
import de.telbezo.eTicketVerification.util.deviceLicencing
import de.telbezo.eTicketVerification.util.getValidEntitlement
import de.telbezo.eTicketVerification.util.getActiveLicenseType
import de.telbezo.eTicketVerification.util.setTicketIssuerAndVDVdata
import de.telbezo.eTicketVerification.util.LicenseType
import de.telbezo.eTicketVerification.util.PermissionsHelper
import de.telbezo.eTicketVerification.util.ScannerLauncher
import de.telbezo.eTicketVerification.util.validityToText
import de.telbezo.eTicketVerification.viewmodel.MainViewModel
import de.telbezo.eTicketVerification.viewmodel.MulticastViewModel
import de.lanbera.airiddriverandroid.smartcardio.CardException

import io.reactivex.rxjava3.functions.Consumer

import java.text.DateFormat
import java.time.Duration
import java.time.LocalDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainFragment : Fragment() {
    // global variable accessible from functions
    private lateinit var db: TicketDatabase
    /**
     * Serves the free-scan counts, the ten-minute recent-scan lookup and the insert of every
     * observed scan result.
     */
    private lateinit var ticketDao: TicketDao
    /**
     * Comes from its own BlacklistDatabase, not from db, and is passed to
     * setTicketIssuerAndVDVdata before validity is computed.
     */
    private lateinit var blacklistDao: BlacklistDao
    /**
     * Comes from LocksDatabase, separate from the ticket database.
     */
    private lateinit var locksDao: LocksDao
    /**
     * Shares db with ticketDao and goes with blacklistDao into setTicketIssuerAndVDVdata.
     */
    private lateinit var orgDao: OrgDao
    /**
     * Scoped to the activity, so replacement MainFragment instances created by the menu or the
     * triple tap reuse the same instance and its eTicketData stream.
     */
    private lateinit var mainViewModel: MainViewModel
    /**
     * Also activity-scoped; every scan outcome is sent to other devices through its sendMessage,
     * and its receivedMessage is shown as toasts.
     */
    private lateinit var multicastViewModel: MulticastViewModel
    /**
     * Assigned only when Build.MODEL is neither "T20" nor "T10", so launchActivity may only be
     * reached on other models.
     */
    private lateinit var scannerLauncher: ScannerLauncher

    /**
     * Stays null until the retry loop in initT20Scanner builds it. onStop closes it but does not
     * reset it to null, so the next initT20Scanner skips construction and calls open again on the
     * same reader.
     */
    private var t20TicketCodeReader: DecodeReader? = null
    /**
     * Rebuilt on each initT20Nfc call and stopped in onStop.
     */
    private var nfcT20: NfcT20? = null

    /**
     * onCreateView inflates exactly one of these two bindings, so the other stays null and any
     * safe-call access to it does nothing.
     */
    internal var viewBinding: FragmentMainBinding? = null
    internal var viewBindingT20: FragmentMainT20Binding? = null

    /**
     * View models are fetched first because initShowEntitlementsAfterScanListener and the
     * blacklist download both use mainViewModel, and initTicketDatabase must run before the
     * observer, which reads the DAOs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("AZTECSCANNERLOG", "onCreate")
        mainViewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
        multicastViewModel = ViewModelProvider(requireActivity()).get(MulticastViewModel::class.java)
        initTicketDatabase()
        initShowEntitlementsAfterScanListener()
        // Messages from other devices (MulticastViewModel.startDeviceSearch) are shown as they arrive.
        multicastViewModel.receivedMessage.observe(this) { message ->
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
        }
        // Only exceptions thrown synchronously by the date check or by starting the download reach
        // this catch; they are logged and onCreate continues.
        try {
            downloadBlacklistIfOlderThanGivenDays(1)
        } catch (e: Exception) {
            Log.d("tixcheck Mainfragment", "Download Blacklist failed, maybe no Internet")
            e.printStackTrace()
        }
        if (Build.MODEL != "T20" && Build.MODEL != "T10") {
            scannerLauncher = ScannerLauncher(requireActivity(), mainViewModel, requireContext())
        }
        deviceLicencing(requireContext())

        // Init SAM Handler Service
        SamHandler.initialize(requireContext(), activity as MainActivity)

    }

    /**
     * Opens the three databases; ticketDao and orgDao share one TicketDatabase, while the
     * blacklist and locks DAOs each come from their own database.
     */
    private fun initTicketDatabase() {
        db = TicketDatabase.invoke(requireContext())
        ticketDao = db.TicketDao()
        blacklistDao = BlacklistDatabase.invoke(requireContext()).BlacklistDao()
        locksDao = LocksDatabase.invoke(requireContext()).LocksDao()
        locksDao.getLockSAM(1)
        orgDao = db.OrgDao()
    }

    /**
     * Picks the reduced layout when the model is "T20" or "T10" and the showT20 argument is absent
     * or true. Example: the triple-tap replacement carries showT20=false, so even on a "T20" it
     * inflates fragment_main with the app bar.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d("AZTECSCANNERLOG", "onCreateView")
        if ((Build.MODEL == "T20" || Build.MODEL == "T10") && (arguments == null || arguments?.getBoolean(
                "showT20"
            ) == true)
        ) {
            viewBindingT20 =
                DataBindingUtil.inflate(inflater, R.layout.fragment_main_t20, container, false)
            // The status text stays hidden until the observer shows a non-valid result, and
            // hideEntitlementAfterDelay hides it again.
            viewBindingT20!!.statusText.visibility = View.GONE

            // The idle background is chosen per model; the observer and hideEntitlementAfterDelay
            // switch between the same resource pairs.
            if (Build.MODEL == "T20") {
                viewBindingT20!!.t20ConstraintLayout.setBackgroundResource(R.drawable.ticketvalidator_ready)
            } else {
                viewBindingT20!!.t20ConstraintLayout.setBackgroundResource(R.drawable.ticketvalidator_ready_t10)
            }

            return viewBindingT20!!.root
        } else {
            viewBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_main, container, false)

            // The layout manager is set here because displayTicketWithValidityInfo later only
            // assigns an adapter.
            viewBinding!!.cardListView.layoutManager = LinearLayoutManager(requireContext())

            // Captured as a non-null local so the timer thread does not read the mutable
            // viewBinding field.
            val binding = viewBinding!!
            val myTimerTask: TimerTask = object : TimerTask() {
                override fun run() {
                    // switch the advertisement view on and off
                    activity?.runOnUiThread {
                        binding.advertiseshow.visibility =
                            if (binding.advertiseshow.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    }
                }

            }
            // The delay of 0 makes the first toggle run at once, and the period is 2 * 1000 * 60 =
            // 120000 ms. Timer runs on its own thread, which is why the task posts the change to
            // the UI thread and skips it when activity is null.
            Timer().schedule(
                myTimerTask, 0, 2 * 1000 * 60.toLong()
            )

            return viewBinding!!.root
        }
    }

    /**
     * Order matters: the T20 setup hides the fab before initCameraFabClickListener wires it, and
     * the license check must come after the listener so it can set isClickable again.
     */
    override fun onStart() {
        super.onStart()
        Log.d("AZTECSCANNERLOG", "onStart")
        if (Build.MODEL == "T20" || Build.MODEL == "T10") {
            initT20Functionality()
        }
        initCameraFabClickListener()
        // After the click listener, which makes the camera button clickable again.
        // The free-scan limit applies only once the current date is past a fixed cut-off parsed
        // with DateFormats.default.
        if (Date().after(DateFormats.default.parse("01.01.2025"))) {
            // Runs two ticketDao count queries on the calling thread via
            // hasUserScansLeftWithoutLicense.
            disableScanningIfNoLicense()
        }
        initAdvertisementListener()

        initAppBarMenuItems()
        showBconnAppButtonIfInstalled()
        initScanButtonListener()
        // The argument is only a log tag; "SL" marks uploads started by the scan observer.
        uploadScannedTickets("MF")
    }

    /**
     * The viewBinding calls here only take effect when fragment_main was inflated on a T20/T10
     * model (showT20=false); in the reduced layout viewBinding is null and they do nothing.
     */
    private fun initT20Functionality() {

        if ((arguments == null || arguments?.getBoolean("showT20") == true)) {
            viewBinding?.topAppBar?.visibility = View.GONE
        }

        viewBinding?.fab?.visibility = View.GONE

        //only fragment for t20 visible
        viewBinding?.bconnLogoT20?.visibility = View.VISIBLE

        //set black list Text:
        viewBinding?.blackListDateT20?.text = getCurrentBlackListDateFormatted(requireContext())
        viewBinding?.blackListDateT20?.visibility = View.VISIBLE

        // three clicks within 500 ms on the settings button switch to the normal view
        viewBindingT20?.t20SettingsButton?.let {
            // buffer emits a list when 500 ms pass or 3 clicks collect, whichever comes first; the
            // filter keeps only full lists. Example: two taps within 500 ms produce a list of size
            // 2, which is dropped.
            it.clicks().buffer(500, TimeUnit.MILLISECONDS, 3)
                ?.filter { clicks -> clicks.size == 3 }?.subscribe(object : Consumer<MutableList<kotlin.Unit>> {
                    override fun accept(clicks: MutableList<Unit>) {

                        // Replaces this fragment with a new instance whose showT20=false leads
                        // onCreateView to the full layout; the shared MainViewModel keeps scan
                        // state across the swap.
                        val fragmentTransaction = parentFragmentManager.beginTransaction()
                        val newFragmentInstance = MainFragment()
                        val bundle = bundleOf(
                            "showT20" to false, "scannerLauncherInizialised" to true
                        )
                        newFragmentInstance.arguments = bundle

                        fragmentTransaction.replace(R.id.container, newFragmentInstance).commit()
                    }
                })
        }

        // In the reduced view the window draws edge to edge and re-hides the navigation bar on
        // every insets dispatch; otherwise content fits the system windows and each dispatch shows
        // the bar again.
        if (arguments == null || arguments?.getBoolean("showT20") == true) {
            requireActivity().window.decorView.windowInsetsController?.hide(WindowInsets.Type.navigationBars() or WindowInsets.Type.navigationBars())
            WindowCompat.setDecorFitsSystemWindows(requireActivity().window, false)

            requireActivity().window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                requireActivity().window.decorView.windowInsetsController?.hide(WindowInsets.Type.navigationBars() or WindowInsets.Type.navigationBars())
                insets
            }


        } else {
            requireActivity().window.decorView.windowInsetsController?.hide(WindowInsets.Type.navigationBars() or WindowInsets.Type.navigationBars())
            WindowCompat.setDecorFitsSystemWindows(requireActivity().window, true)

            requireActivity().window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                requireActivity().window.decorView.windowInsetsController?.show(WindowInsets.Type.navigationBars() or WindowInsets.Type.navigationBars())
                insets
            }
        }
        // Both calls build a fresh SystemApiUtil; onStop restores both bars the same way.
        SystemApiUtil(getContext()).hideStatusBar()
        SystemApiUtil(getContext()).showNavigationBar()
        // Scanner and NFC start on background coroutines, so onStart returns before either device
        // is ready.
        initT20Scanner()
        initT20Nfc()

    }

    /**
     * Shows the list and warning, then after the delay (3000 ms unless given) hides them and
     * restores the idle background. It runs in the view model's scope rather than the fragment's,
     * so the reset still fires after this fragment's lifecycle ends.
     */
    private fun hideEntitlementAfterDelay(delayInMiliseconds: Long = 3000) {
        viewBinding?.cardListView?.visibility = View.VISIBLE
        viewBinding?.ticketUsedWarning?.visibility = View.VISIBLE

        mainViewModel.viewModelScope.launch(Dispatchers.IO) {
            delay(delayInMiliseconds)
            withContext(Dispatchers.Main) {
                // In the reduced layout viewBinding is null, so only the viewBindingT20 lines here
                // have an effect.
                viewBinding?.cardListView?.visibility = View.GONE
                viewBinding?.ticketUsedWarning?.visibility = View.GONE
                viewBindingT20?.statusText?.visibility = View.GONE
                if (Build.MODEL == "T20") {
                    viewBindingT20?.t20ConstraintLayout?.setBackgroundResource(R.drawable.ticketvalidator_ready)
                } else {
                    viewBindingT20?.t20ConstraintLayout?.setBackgroundResource(R.drawable.ticketvalidator_ready_t10)
                }
            }
        }
    }

    private fun initT20Scanner() {

        // The loop retries the DecodeReader constructor every 500 ms with no upper bound,
        // swallowing every exception, and blocks an IO thread while it sleeps.
        lifecycleScope.launch(Dispatchers.IO) {
            //try connect to T20 Decode Reader
            while (t20TicketCodeReader == null) {
                try {
                    t20TicketCodeReader = DecodeReader(context)
                } catch (e: Exception) {
                }
                Thread.sleep(500)
            }


            // Any return value other than 0 from open is treated as failure and no listener is
            // set.
            if (t20TicketCodeReader?.open(115200) != 0) {
                // open failed
                Log.e("tixcheck MainFragment", "Could not open connection to T20 DecodeReader")
            } else {
                t20TicketCodeReader?.setDecodeReaderListener { data ->
                    if (data.size > 2) {
                        val eTicketData = data.readBarcodeTicketData(requireContext())
                        mainViewModel.eTicketData.postValue(eTicketData)
                    }
                }
            }
        }
    }

    private fun initT20Nfc() {
        Log.d("READ_NFC", "initT20Nfc")
        // Both Nfc and NfcT20 are built on an IO thread; NfcT20 receives mainViewModel, the same
        // view model whose eTicketData the observer watches.
        mainViewModel.viewModelScope.launch(Dispatchers.IO) {
            val nfc = Nfc(context)
            nfcT20 = NfcT20(
                nfc, mainViewModel, requireContext()
            )
            nfcT20!!.start()
        }
    }

    /**
     * Reflects hasUserScansLeftWithoutLicense on the full layout: the fab keeps its click listener
     * but loses clickability and is dimmed to alpha 0.6, and the no-license notice replaces the
     * center text.
     */
    private fun disableScanningIfNoLicense() {
        if (hasUserScansLeftWithoutLicense()) {
            viewBinding?.fab?.isClickable = true
            viewBinding?.fab?.alpha = 1f
            viewBinding?.noLicenseInfo?.visibility = View.GONE
            viewBinding?.centerTextview?.visibility = View.VISIBLE
        } else {
            viewBinding?.fab?.isClickable = false
            viewBinding?.fab?.alpha = 0.6f
            viewBinding?.noLicenseInfo?.visibility = View.VISIBLE
            viewBinding?.centerTextview?.visibility = View.GONE
        }

    }

    // Checks if there is no active license, and if the free 24 hour scan limit for 5 tickets is reached and the free 30 day scan
    // limit for 30 tickets is reached
    private fun hasUserScansLeftWithoutLicense(): Boolean {
        // Any license type other than UNLICENSED returns true without querying. Example for
        // unlicensed: 5 rows in 24 h returns false at once; 3 rows in 24 h but 30 in 30 days also
        // returns false; 3 and 29 returns true.
        if (getActiveLicenseType(requireContext()) != LicenseType.UNLICENSED) {
            return true
        } else {
            var localDateTime24h = LocalDateTime.now().minus(Duration.ofHours(24))
            var ticketsScanned24h = ticketDao.getAllTicketsScannedFrom(localDateTime24h).size
            if (ticketsScanned24h >= 5) {
                return false
            } else {
                var localDateTime30d = LocalDateTime.now().minus(Duration.ofDays(30))
                var ticketsScanned30d = ticketDao.getAllTicketsScannedFrom(localDateTime30d).size
                if (ticketsScanned30d >= 30) {
                    return false
                } else return true
            }

        }
    }

    /**
     * Downloads when no date is stored, or when now is after the stored date plus the given days.
     * Example with days=1 and a stored date at 10:00 one day: the download starts only after 10:00
     * the next day.
     */
    private fun downloadBlacklistIfOlderThanGivenDays(days: Int) {
        val savedDate = getCurrentBlackListDownloadDate(this.context)
        if (savedDate == null) {
            downloadAndSaveLatestBlacklist(mainViewModel, requireContext())
        } else {
            val compareDate: Calendar = Calendar.getInstance()
            compareDate.setTime(savedDate)
            compareDate.add(Calendar.DAY_OF_YEAR, days)

            // Check if the current date is after compareDate
            val currentDate = Date()
            if (currentDate.after(compareDate.time)) {
                downloadAndSaveLatestBlacklist(mainViewModel, requireContext())
            }
        }
    }

    private fun initShowEntitlementsAfterScanListener() {
        // The lifecycle owner is the fragment, not its view, so this observer lives from onCreate
        // to onDestroy and also runs while the reduced layout, which has no viewBinding, is shown.
        mainViewModel.eTicketData.observe(this) { eTicketData ->
            if (eTicketData == null) {
                return@observe
            }
            Log.d("tixcheck", "uploadTicketsTask Eticket Observer entered: ")

            // Remove warning if Ticket is scanned again
            viewBinding?.ticketUsedWarning?.visibility = View.GONE
            // Compares against the value of blacklistedApplicationData() using ETicketData's
            // equality; a match skips validity display and only shows the blacklist notice.
            if (eTicketData == blacklistedApplicationData()) {
                displayTicketOnBlacklistInfo()
                multicastViewModel.sendMessage("Chipkarte gesperrt")
            } else {
                if (eTicketData.entitlements.isEmpty()) {
                    displayNoTicketsFoundInfo(
                        eTicketData, eTicketData.status.loggedReason.toString()
                    )
                    // Counts dots plus dashes in loggedReason. Example: "12.34.56-78-90" has 2 + 2
                    // = 4, so the scan is treated as a chip card held to the barcode scanner.
                    if (eTicketData.status.loggedReason.toString()
                            .count { it == '.' } + eTicketData.status.loggedReason.toString()
                            .count { it == '-' } >= 4
                    ) {
                        multicastViewModel.sendMessage(
                            "Chipkarte an den Barcodescanner gehalten\nBitte an den Chipkartenleser halten\n " + eTicketData.status.loggedReason
                        )
                        // Mutating the status here makes the mapping below choose
                        // CHIPCARDATBARCODESCANNER, which then decides the stored level and the
                        // error feedback.
                        eTicketData.status.ticketstatus =
                            TicketStatusLevel.CHIPCARDATBARCODESCANNER
                    } else {
                        multicastViewModel.sendMessage("kein Tickets gefunden, diese Daten wurden gelesen:\n " + eTicketData.status.loggedReason)
                    }
                } else {
                    displayTicketWithValidityInfo(eTicketData)
                }
            }
            // Recomputed here because displayTicketWithValidityInfo may already have set
            // ticketstatus to DOUBLE_SCAN. That status overrides only a VALID result, while the
            // other listed statuses override any level.
            var (validityLevel, validEntitlementIndex) = eTicketData.getValidEntitlement()
            if (eTicketData.status.ticketstatus == TicketStatusLevel.DOUBLE_SCAN && validityLevel == ValidityLevel.VALID) {
                validityLevel = ValidityLevel.DOUBLE_SCAN
            } else if (eTicketData.status.ticketstatus == TicketStatusLevel.TEST_TICKET) {
                validityLevel = ValidityLevel.TEST_TICKET
            } else if (eTicketData.status.ticketstatus == TicketStatusLevel.BLACKLISTED_APPLICATION) {
                validityLevel = ValidityLevel.BLACKLISTED_APPLICATION
            } else if (eTicketData.status.ticketstatus == TicketStatusLevel.ERROR) {
                validityLevel = ValidityLevel.ERROR
            } else if (eTicketData.status.ticketstatus == TicketStatusLevel.CHIPCARDATBARCODESCANNER) {
                validityLevel = ValidityLevel.CHIPCARDATBARCODESCANNER
            }
            // The first overload stores the entitlements with the chosen index; the second stores
            // only the raw barcode data and loggedReason text when nothing was parsed.
            if (eTicketData.entitlements.size > 0) {
                TicketDataRepository.insertTicketData(
                    eTicketData, ticketDao, validityLevel, validEntitlementIndex
                )
            } else {
                TicketDataRepository.insertTicketData(
                    ticketDao, validityLevel, eTicketData.barcodeData, eTicketData.status.loggedReason.toString()
                )
            }


            // Runs after the insert so the new row is already stored when the upload task starts.
            uploadScannedTickets("SL")

            // Hardware feedback runs only on these two models; on any other model the result is
            // shown in the full layout alone.
            if (Build.MODEL == "T20" || Build.MODEL == "T10") {
                val commonUtil = CommonUtil(getContext())

                when (validityLevel) {
                    ValidityLevel.VALID -> {
                        if (Build.MODEL == "T20") {
                            viewBindingT20?.t20ConstraintLayout?.setBackgroundResource(R.drawable.ticketvalidator_valid)

                        } else {
                            viewBindingT20?.t20ConstraintLayout?.setBackgroundResource(R.drawable.ticketvalidator_valid_t10)

                        }

                        // Plays the default notification sound and stops it after 800 ms via a
                        // Handler on the main looper.
                        val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        val ringtone = RingtoneManager.getRingtone(getContext(), notification)

                        ringtone.play()
                        val handler = Handler()
                        handler.postDelayed({ ringtone.stop() }, 800)

                        // All four LED ids get the same second argument: 3 here, 5 for a double
                        // scan, 2 for every other level.
                        commonUtil.setColorLed(100101, 3, 1);
                        commonUtil.setColorLed(100102, 3, 1);
                        commonUtil.setColorLed(100103, 3, 1);
                        commonUtil.setColorLed(100104, 3, 1);
                    }

                    // A repeated valid scan shows its text, the retry background and the TYPE_ALL
                    // default sound, stopped after 1000 ms.
                    ValidityLevel.DOUBLE_SCAN -> {
                        viewBindingT20?.statusText?.text = validityLevel.validityToText()
                        viewBindingT20?.statusText?.visibility = View.VISIBLE
                        if (Build.MODEL == "T20") {
                            viewBindingT20?.t20ConstraintLayout?.setBackgroundResource(R.drawable.ticketvalidator_retry)
                        } else {
                            viewBindingT20?.t20ConstraintLayout?.setBackgroundResource(R.drawable.ticketvalidator_retry_t10)
                        }
                        val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL)
                        val ringtone = RingtoneManager.getRingtone(getContext(), notification)
                        ringtone.play()
                        val handler = Handler()
                        handler.postDelayed({ ringtone.stop() }, 1000)
                        commonUtil.setColorLed(100101, 5, 1);
                        commonUtil.setColorLed(100102, 5, 1);
                        commonUtil.setColorLed(100103, 5, 1);
                        commonUtil.setColorLed(100104, 5, 1);

                    }

                    else -> {

                        // Every level other than VALID and DOUBLE_SCAN ends here, including
                        // blacklist, test ticket and error levels.
                        viewBindingT20?.statusText?.text = validityLevel.validityToText()
                        viewBindingT20?.statusText?.visibility = View.VISIBLE
                        if (Build.MODEL == "T20") {
                            viewBindingT20?.t20ConstraintLayout?.setBackgroundResource(R.drawable.ticketvalidator_error)
                        } else {
                            viewBindingT20?.t20ConstraintLayout?.setBackgroundResource(R.drawable.ticketvalidator_error_t10)
                        }

                        commonUtil.setColorLed(100101, 2, 1)
                        commonUtil.setColorLed(100102, 2, 1)
                        commonUtil.setColorLed(100103, 2, 1)
                        commonUtil.setColorLed(100104, 2, 1)
                        val prompt = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                        val ringtone = RingtoneManager.getRingtone(getContext(), prompt)
                        ringtone.play()
                        ringtone.isLooping = false
                        val handler = Handler()
                        handler.postDelayed({ ringtone.stop() }, 1000)
                    }


                }
                // Uses the default 3000 ms, after which the idle background returns and the status
                // text is hidden.
                hideEntitlementAfterDelay()

            }
        }
    }

    // If the scanned card is blacklisted, a blacklist notice is displayed in the user guide
    private fun displayTicketOnBlacklistInfo() {
        // The info layout takes the place of the entitlement list, and the old used-ticket warning
        // is cleared so it does not show beside the notice.
        viewBinding?.ticketUsedWarning?.visibility = View.GONE
        viewBinding?.informationLayout?.visibility = View.VISIBLE
        viewBinding?.cardListView?.visibility = View.GONE
        viewBinding?.centerImage?.setImageResource(R.drawable.md3_error)
        viewBinding?.centerTextview?.text = context?.getString(R.string.blacklisted_application)
    }

    // if no ticket was found in the scanned data, information from the barcode or exception is displayed in the user guide
    private fun displayNoTicketsFoundInfo(ticketData: ETicketData?, barcodeText: String) {
        viewBinding?.ticketUsedWarning?.visibility = View.GONE
        viewBinding?.informationLayout?.visibility = View.VISIBLE
        viewBinding?.cardListView?.visibility = View.GONE
        viewBinding?.centerImage?.setImageResource(R.drawable.md3_error)
        // A blank reason falls back to the string resource formatted with barcodeText; otherwise
        // the reason, a blank line and barcodeText are shown.
        if (ticketData?.status?.reason.isNullOrBlank()) {
            viewBinding?.centerTextview?.text = context?.getString(R.string.no_tickets_found, barcodeText)
        } else {
            viewBinding?.centerTextview?.setText("${ticketData?.status?.reason}" + "\n" + "\n" + "$barcodeText")
        }
    }

    // If any {@ParsedEntitlement} was found in the scanned file, information from that {@ParsedEntitlement} is displayed in the user guide
    private fun displayTicketWithValidityInfo(eTicketData: ETicketData) {
        // Stays empty in the ERROR branch; otherwise it holds the text sent to other devices.
        var logEntry = ""

        if (eTicketData.status.ticketstatus != TicketStatusLevel.ERROR) {

            // Runs before getValidEntitlement so the computation sees the data this call sets,
            // using the blacklist and organisation DAOs.
            eTicketData.setTicketIssuerAndVDVdata(blacklistDao, orgDao)

            var (validityLevel, validEntitlementIndex) = eTicketData.getValidEntitlement()
            // The lookup runs before the observer inserts the current scan, so only earlier scans
            // of the same ticket can match.
            var doubleScanHint =
                showWarningIfRecentlyScanned(eTicketData, validEntitlementIndex)
            // The status change is written back into the shared ETicketData, which lets the
            // observer's own mapping store and signal DOUBLE_SCAN.
            if (doubleScanHint != "" && validityLevel == ValidityLevel.VALID) {
                validityLevel = ValidityLevel.DOUBLE_SCAN
                eTicketData.status.ticketstatus = TicketStatusLevel.DOUBLE_SCAN
            } else if (eTicketData.status.ticketstatus == TicketStatusLevel.TEST_TICKET) {
                validityLevel = ValidityLevel.TEST_TICKET
            } else if (eTicketData.status.ticketstatus == TicketStatusLevel.BLACKLISTED_APPLICATION) {
                validityLevel = ValidityLevel.BLACKLISTED_APPLICATION
            }
            viewBinding?.informationLayout?.visibility = View.GONE

            // The entitlement lookup below uses validEntitlementIndex, so it must be a valid index
            // into eTicketData.entitlements.
            val entitlementAdapter = EntitlementAdapter(
                eTicketData, eTicketData.status.reason, validityLevel
            )

            val validEntitlement = eTicketData.entitlements.get(validEntitlementIndex)
            val validityTextWithEntitlement: String = validityLevel.validityToText() + "\n"
            logEntry = validityTextWithEntitlement
            // Only ParsedEntitlement adds passenger and date details; each null date is left out,
            // and the rest use the default locale's medium format.
            if (validEntitlement is ParsedEntitlement) {
                val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                val dateTimeFormat = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()
                )
                logEntry += validEntitlement.passengerName + (if (validEntitlement.passengerBirthday == null) "" else "\n Geb:" + dateFormat.format(
                    validEntitlement.passengerBirthday
                )) + (if (validEntitlement.validFrom == null) "" else "\nGültig ab: " + dateTimeFormat.format(
                    validEntitlement.validFrom
                )) + (if (validEntitlement.validTo == null) "" else "\nGültig bis: " + dateTimeFormat.format(
                    validEntitlement.validTo
                )) + (if (validEntitlement.issuingDate == null) "" else "\nausgestellt:: " + dateTimeFormat.format(
                    validEntitlement.issuingDate
                )) + "\n" + validEntitlement.additionalInfo
            }
            // An empty hint leaves the message starting with a newline.
            multicastViewModel.sendMessage(doubleScanHint + "\n" + logEntry)
            viewBinding?.cardListView?.visibility = View.VISIBLE
            viewBinding?.cardListView?.adapter = entitlementAdapter


        } else {

            viewBinding?.informationLayout?.visibility = View.VISIBLE
            viewBinding?.cardListView?.visibility = View.GONE
            viewBinding?.centerImage?.setImageResource(R.drawable.md3_error)
            // The ERROR path skips enrichment, validity and the multicast message, and shows only
            // the status reason.
            viewBinding?.centerTextview?.text = eTicketData.status.reason
        }
    }

    // If the same ticket was scanned in the last 10 min, a warning view is displayed and the warning text is returned
    private fun showWarningIfRecentlyScanned(eTicket: ETicketData, validEntitlementIndex: Int): String {
        // Cleared first so a warning from an earlier scan does not remain when this scan returns
        // an empty string.
        viewBinding?.ticketUsedWarning?.visibility = View.GONE
        // Subtracts 1000 * 60 * 10 = 600000 ms, i.e. ten minutes, from now.
        val maxTime = Date(Date().time - 1000 * 60 * 10)
        var scanHistory = ""
        // Only status VALID is checked, so test, blacklisted or error tickets always get an empty
        // hint.
        if (eTicket.status.ticketstatus == TicketStatusLevel.VALID) {
            val validEntitlement = eTicket.entitlements.get(validEntitlementIndex)
            if (validEntitlement is ParsedEntitlement) {
                var recentScans = ticketDao.getScansForTicketId(validEntitlement.ticketId, maxTime)

                try {
                    // Takes the last element in the order the DAO returns; an empty result makes
                    // get(-1) throw IndexOutOfBoundsException, which the catch turns into an empty
                    // string.
                    val scanTime = recentScans.get(recentScans.size - 1).timestamp
                    if (recentScans.isNotEmpty()) {

                        viewBinding?.ticketUsedWarning?.text = getString(
                            R.string.ticket_scanned_already, DateFormats.timeOnly.format(scanTime)
                        )
                        viewBinding?.ticketUsedWarning?.visibility = View.VISIBLE
                        // Same resource as the visible warning, but with a newline added to the
                        // time argument for the multicast message.
                        scanHistory = getString(
                            R.string.ticket_scanned_already, DateFormats.timeOnly.format(scanTime) + "\n"
                        )
                        return scanHistory
                    }
                } catch (e: IndexOutOfBoundsException) {

                }
            }
        }
        return ""
    }

    private fun initCameraFabClickListener() {
        // Without every permission in REQUIRED_PERMISSIONS it requests them.
        // onRequestPermissionsResult then launches the camera once all are granted.
        viewBinding?.fab?.setOnClickListener { // request Camera openness
            if (allPermissionsGranted()) {
                launchCameraActivity()
            } else {
                requestPermissions(
                    PermissionsHelper.REQUIRED_PERMISSIONS,
                    PermissionsHelper.REQUEST_CODE_PERMISSIONS
                )
            }
        }
    }

    private fun initScanButtonListener() {
        val model: String = sunmiDevice()
        // The button is shown only when sunmiDevice() starts with "V2x", and the click uses
        // scannerLauncher, which must have been set in onCreate.
        if (!model.startsWith("V2x")) viewBinding?.scanButton?.visibility = View.GONE
        else {
            viewBinding?.scanButton?.setOnClickListener {
                val intent = Intent("com.sunmi.scanner.qrscanner")
                intent.putExtra("IS_AZTEC_ENABLE", true)
                intent.putExtra("IS_SHOW_SETTING", false)
                intent.putExtra("IS_SHOW_ALBUM", false)
                scannerLauncher.launchActivity(intent)

            }
        }
    }

    private fun initAdvertisementListener() {
        // Adds the ad fragment on top of this one and pushes it to the back stack, so Back returns
        // to this screen without recreating it.
        viewBinding?.advertiseshow?.setOnClickListener {
            // returnig to advertising fragment
            val fragmentManager = requireActivity().supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.container, SunmiAdFragment())
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }
    }

    /**
     * Shows the ticket printer app button if the app is installed
     *
     */
    private fun showBconnAppButtonIfInstalled() {
        if (bConnInstalled()) {
            viewBinding?.bconnButton?.visibility = View.VISIBLE
            viewBinding?.bconnButton?.setOnClickListener {
                // The launch intent can be null even when the package is installed; the click then
                // does nothing.
                val launchIntent = requireActivity().packageManager.getLaunchIntentForPackage(
                    "de.telbezo.ticketprinter"
                )
                if (launchIntent != null) {
                    startActivity(launchIntent)
                }
            }
        } else {
            viewBinding?.bconnButton?.visibility = View.GONE
        }
    }

    /**
     * Initialize the App Bar Menu Items
     *
     */
    private fun initAppBarMenuItems() {
        // Each screen entry adds its fragment over this one with a back-stack entry and returns
        // true to consume the click; unknown ids return false.
        viewBinding?.topAppBar?.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // Impressum
                R.id.impressum -> {
                    val fragmentManager = requireActivity().supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.add(R.id.container, ImpressumFragment())
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                    true
                }

                R.id.legal_info -> {
                    startActivity(Intent(requireContext(), OssLicensesMenuActivity::class.java))
                    true
                }
                //Datenschutz
                R.id.privacy -> {
                    val fragmentManager = requireActivity().supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.add(R.id.container, PrivacyFragment())
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                    true
                }

                R.id.bluetooth -> {
                    // Uses the same permission set and request code as the camera fab, so granting
                    // here also makes onRequestPermissionsResult launch the camera.
                    if (allPermissionsGranted()) {
                        try {
                            val fragmentManager = requireActivity().supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            fragmentTransaction.add(R.id.container, AirIdFragment())
                            fragmentTransaction.addToBackStack(null)
                            fragmentTransaction.commit()
                        } catch (e: CardException) {

                        }
                    } else {
                        requestPermissions(
                            PermissionsHelper.REQUIRED_PERMISSIONS,
                            PermissionsHelper.REQUEST_CODE_PERMISSIONS
                        )
                    }
                    true
                }

                //Hilfe
                R.id.sunmitips -> {
                    val fragmentManager = requireActivity().supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.add(R.id.container, SunmiTipsFragment())
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                    true
                }

                R.id.usage -> {
                    val fragmentManager = requireActivity().supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.add(R.id.container, UsageFragment())
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                    true
                }

                R.id.blacklist -> {
                    val fragmentManager = requireActivity().supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.add(R.id.container, BlacklistInfoFragment())
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                    true
                }

                R.id.license_management -> {
                    val fragmentManager = requireActivity().supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.add(R.id.container, LicenseManagementFragment())
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                    true
                }

                R.id.scan_history -> {
                    val fragmentManager = requireActivity().supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.add(R.id.container, ValidationHistoryFragment())
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                    true
                }

                // Swaps to a fresh instance with showT20=true, which makes onCreateView inflate
                // the reduced layout on T20/T10 models.
                R.id.show_t20_view -> {
                    Log.d("T20", "R.id.show_t20_view")
                    val fragmentTransaction = parentFragmentManager.beginTransaction()
                    val newFragmentInstance = MainFragment()
                    val bundle = bundleOf(
                        "showT20" to true, "scannerLauncherInizialised" to true
                    )
                    newFragmentInstance.arguments = bundle
                    fragmentTransaction.replace(R.id.container, newFragmentInstance).commit()
                    true
                }

                else -> {
                    Log.d("T20", "ELSE")
                    false

                }
            }

        }
        // The entry that opens the reduced view is shown only on the two models that have that
        // layout.
        viewBinding?.topAppBar?.menu?.findItem(R.id.show_t20_view)?.isVisible = if (Build.MODEL != "T20" && Build.MODEL != "T10") false else true
    }

    /**
     * Checks if the ticket printer app is installed
     *
     */
    private fun bConnInstalled(): Boolean {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, which
        // maps to false.
        val packageManager = requireActivity().packageManager
        return try {
            packageManager.getPackageInfo("de.telbezo.ticketprinter", PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Releases the decode reader and NFC and restores the system bars. The NFC close runs in a
     * coroutine on a newly built Nfc object, so it can finish after onStop returns.
     */
    override fun onStop() {
        super.onStop()
        try {
            Log.d("T10", "t20TicketCodeReader")
            t20TicketCodeReader?.close()
        } catch (e: CommonException) {
            Log.d("T10", "t20TicketCodeReader")

        }
        mainViewModel.viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d("T10", "Nfc")
                val nfc = Nfc(context)
                nfc.close()
            } catch (e: Exception) {
                Log.d("T10", "Nfc close error")
            }
        }
        try {
            Log.d("T10", "SystemApiUtil")
            SystemApiUtil(getContext()).showNavigationBar()
            SystemApiUtil(getContext()).showStatusBar()
        } catch (e: Exception) {
            Log.d("T10", "SystemApiUtil")

        }


        Log.d("AZTECSCANNERLOG", "onStop")
        t20TicketCodeReader?.close()
        nfcT20?.stop()
    }

    private fun allPermissionsGranted(): Boolean {
        // Returns false at the first permission not granted; an empty permission list yields true.
        for (permission in PermissionsHelper.REQUIRED_PERMISSIONS) if (ContextCompat.checkSelfPermission(
                requireContext(), permission
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults is ignored; the check reruns allPermissionsGranted, so a partial grant
        // shows the toast.
        if (requestCode == PermissionsHelper.REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                launchCameraActivity()
            } else {
                Toast.makeText(
                    requireContext(),
                    "Permissions not granted by the user.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    // camera activity launch, based on scanner open-ness
    private fun launchCameraActivity() {
        // Models whose sunmiDevice() prefix is "V3_M" or "D3" use the system scanner intent; all
        // others use AztecScannerActivity with 15 attempts, both through scannerLauncher.
        if (sunmiDevice().startsWith("V3_M") || sunmiDevice().startsWith("D3")) {
            val intent = Intent("com.sunmi.scanner.qrscanner")
            intent.putExtra("IS_AZTEC_ENABLE", true)
            intent.putExtra("IS_SHOW_SETTING", false)
            intent.putExtra("IS_SHOW_ALBUM", false)
            scannerLauncher.launchActivity(intent)

        } else {
            val intent = Intent(requireContext(), AztecScannerActivity::class.java)
            intent.putExtra("attempts", 15)
            scannerLauncher.launchActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("AZTECSCANNERLOG", "onDestroy")
    }


    /**
     * upload scanned ticket to dtkt server
     *
     * @param place invoking controller
     */
    fun uploadScannedTickets(place: String) {
        // Only BUSINESS licenses upload. The coroutine lives in the fragment's lifecycleScope on
        // IO, and place is used only in the log line.
        if (getActiveLicenseType(requireContext()) == LicenseType.BUSINESS) {
            Log.d("tixcheck", "uploadTicketsTask scheduled: MF1 " + place)

            lifecycleScope.launch(Dispatchers.IO) {
                Log.d("tixcheck", "uploadTicketsTask scheduled: MF2")
                TicketDataRepository(requireContext(), ApiUrl.getDtktApiUrl()).uploadTicketsToAws()
            }
        }
    }

}
