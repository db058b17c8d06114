/*
 * Runs the app's download and database jobs against ServedData, which answers with bytes each test
 * builds: an SQLite blacklist file, a zipped CSV, CSV master data and XML lock lists. A bare
 * AppCompatActivity hosts the fragments under test and owns the MainViewModel that the downloads
 * are handed. Tests wait with waitFor on a toast or a view's value and then call waitForDownloads
 * with the view model. After that they read the results back through the app's DAOs or the
 * fragments' views.
 */
package de.telbezo.eTicketVerification.database

import android.app.AlertDialog
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import de.telbezo.eTicket.creation.database.downloadhandler.downloadAndSaveLatestBlacklist
import de.telbezo.eTicket.creation.database.downloadhandler.getCurrentBlackListDownloadDate
import de.telbezo.eTicketVerification.R
import de.telbezo.eTicketVerification.database.ServedData.Companion.waitFor
import de.telbezo.eTicketVerification.database.ServedData.Companion.waitForDownloads
import de.telbezo.eTicketVerification.database.repositories.TicketDataRepository
import de.telbezo.eTicketVerification.fragments.BlacklistInfoFragment
import de.telbezo.eTicketVerification.fragments.LicenseManagementFragment
import de.telbezo.eTicketVerification.fragments.ValidationHistoryFragment
import de.telbezo.eTicketVerification.parse.datatypes.ETicketData
import de.telbezo.eTicketVerification.parse.datatypes.ParsedEntitlement
import de.telbezo.eTicketVerification.parse.datatypes.ValidityLevel
import de.telbezo.eTicketVerification.util.DateFormats
import de.telbezo.eTicketVerification.util.LicenseType
import de.telbezo.eTicketVerification.util.getActiveLicenseType
import de.telbezo.eTicketVerification.util.getValidEntitlement
import de.telbezo.eTicketVerification.util.setTicketIssuerAndVDVdata
import de.telbezo.eTicketVerification.viewmodel.MainViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The data jobs against the replacement server, with data made for them. */
@RunWith(RobolectricTestRunner::class)
class DataJobsTest {
    /**
     * JUnit applies the rule around each test; serve adds a response for a path on it.
     */
    @get:Rule
    val served = ServedData()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * setup() takes the activity to resumed, so fragments can be committed with commitNow at once.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * The downloads are handed this view model and run in its scope, whose child jobs
     * aLockedSamStaysListedWhileTheListIsReplaced watches.
     */
    private val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]

    private fun show(fragment: Fragment): Fragment {
        // Replacing android.R.id.content makes the fragment the activity's whole screen. commitNow
        // makes its view exist on return, so text() can read it straight away.
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        return fragment
    }

    private fun text(fragment: Fragment, id: Int) = fragment.requireView().findViewById<TextView>(id)!!.text.toString()

    private fun serveBlacklistDb(vararg rows: String) {
        // Built in the cache dir and served as bytes, so the app downloads a real SQLite file.
        val file = File(context.cacheDir, "made.db")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE blacklist (type TEXT NOT NULL, orgId INTEGER NOT NULL, number INTEGER NOT NULL, " +
                "instanceNum INTEGER NOT NULL, lockMode INTEGER NOT NULL, PRIMARY KEY(type, orgId, number))")
            // Each row is one semicolon string in column order. For example, "B;6100;4711;1;0"
            // binds type B, orgId 6100, number 4711, instanceNum 1 and lockMode 0 as five
            // parameters.
            rows.forEach { db.execSQL("INSERT INTO blacklist VALUES (?,?,?,?,?)", it.split(';').toTypedArray()) }
            db.version = 14
        }
        served.serve("blacklist-data.example/prod/blacklist.db", file.readBytes())
    }

    /**
     * blacklistDbDownloadedByHandIsShownWithDateAndCount parses this text again as a UTC date in
     * dd.MM.yyyy HH:mm:ss form.
     */
    private fun serveVersion() = served.serve("blacklist-data.example/prod/version.txt", "01.02.2025 10:20:30".toByteArray())

    private fun serveMasterAndLockData() {
        val csv = mapOf(
            "prod/orgliste.csv" to "6100;TNV;\"Testverbund Nord\"\n6200;TSV;Testverbund Süd",
            "stammdaten/bitleiste.csv" to "1;7;3",
            "stammdaten/orte.csv" to "1;1001;Hauptbahnhof;7;de:01:1001;9.9;53.5\n1;1002;Marktplatz;8;de:01:1002;9.8;53.6",
            "stammdaten/produkte.csv" to "1;9999;Deutschlandticket",
            "stammdaten/pv2tarifgebiet.csv" to "6100;1;Tarif Nord")
        // Each CSV gets a header line before its rows, so the rows start on the second line.
        csv.forEach { (path, rows) -> served.serve("masterdata.example/$path", "header\n$rows\n".toByteArray()) }
        val xml = mapOf(
            "resSLSam.xml" to "<txslsam><samSperrkandidat>77</samSperrkandidat><samSequenznummer>3</samSequenznummer></txslsam>",
            "resSLOrg.xml" to "<orgSperrkandidat>6300</orgSperrkandidat>",
            "resSLKSym.xml" to "<txslsymkey><keySperrkandidat><schluesselNummer>5</schluesselNummer><schluesselVersion>2</schluesselVersion>" +
                "<schluesselInhaber_ID>6100</schluesselInhaber_ID></keySperrkandidat><keyAkzeptanzEnde>2024-01-31</keyAkzeptanzEnde></txslsymkey>",
            "resSLKAsym.xml" to "<txslasymkey><sperrAntragssteller_ID>6100</sperrAntragssteller_ID><keyId><signaturSchluessel>0A1B</signaturSchluessel>" +
                "</keyId><keyAkzeptanzEnde>2024-01-31</keyAkzeptanzEnde></txslasymkey>")
        // Each XML body is wrapped in one list root element.
        xml.forEach { (file, body) -> served.serve("locklists.example/prod/$file", "<list>$body</list>".toByteArray()) }
    }

    /**
     * Starts a download and waits for the toast that ends it, by default the success text. It then
     * waits for the view model's jobs, so the tables are filled when it returns.
     */
    private fun download(done: String = "Download der Sperrlisten beendet") {
        downloadAndSaveLatestBlacklist(viewModel, context)
        waitFor { ShadowToast.getTextOfLatestToast() == done }
        waitForDownloads(viewModel)
    }

    /**
     * An entitlement valid from an hour ago to an hour on, with 9999, 6100, 1001 and 1002 among
     * its fields, the numbers the served master data names.
     */
    private fun entitlement(ticketId: String) = ParsedEntitlement(
        "9999", Date(System.currentTimeMillis() - 3_600_000), Date(System.currentTimeMillis() + 3_600_000), "Erika Muster",
        ticketId, null, "CARD", "VDV", "6100", "6100", "", "4900", "1", "1001", "1002", "", "", "6100", null, null, "0",
        ValidityLevel.VALID)

    @Test
    fun blacklistDbDownloadedByHandIsShownWithDateAndCount() {
        // Two B rows and one A row give three in all, the count the second fragment waits for.
        serveBlacklistDb("B;6100;4711;1;0", "B;6100;4712;1;0", "A;6100;99;1;0")
        serveVersion()
        val screen = show(BlacklistInfoFragment())
        // Before any download the date shows the not-downloaded text and the count becomes 0.
        assertEquals(context.getString(R.string.blacklist_not_downloaded_yet), text(screen, R.id.blacklist_date_value))
        waitFor { text(screen, R.id.blacklist_count_value) == "0" }

        screen.requireView().findViewById<Button>(R.id.blacklist_manual_download_button)!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Download der Sperrlisten beendet" }
        waitForDownloads(viewModel)

        // A new fragment reads the count and the date afresh.
        val again = show(BlacklistInfoFragment())
        waitFor { text(again, R.id.blacklist_count_value) == "3" }
        // The served version text, taken as UTC, must be shown through DateFormats.humanReadable.
        val served = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse("01.02.2025 10:20:30")!!
        assertEquals(DateFormats.humanReadable.format(served), text(again, R.id.blacklist_date_value))
    }

    @Test
    fun csvZipFillsTheTableWhenNoDbIsServed() {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry("sperrliste.csv"))
            // A header line, two rows, an empty line, and a row whose last field is empty. Two
            // rows in the table show that the empty line is skipped and the empty mode is still
            // accepted.
            it.write("type;org;number;instance;mode\nB;6100;4711;1;0\n\nA;6200;12;2;\n".toByteArray())
        }
        // Only the zip is served here, not blacklist.db.
        served.serve("blacklist-data.example/prod/csvsl.zip", zip.toByteArray())
        serveVersion()
        download()
        val dao = BlacklistDatabase(context).BlacklistDao()
        assertEquals(2, dao.getCount())
        assertEquals(true, dao.isEntitlementBlacklisted(6100, 4711))
        // The B row answers the entitlement query and the A row answers the application query.
        assertEquals(true, dao.isApplicationBlacklisted(6200, 12))
    }

    @Test
    fun masterDataAndLockListsLandInTheirTablesAtStart() {
        serveBlacklistDb("B;6100;4711;1;0")
        serveVersion()
        serveMasterAndLockData()
        // as MainFragment starts it when no download date is stored
        if (getCurrentBlackListDownloadDate(context) == null) download()

        val orgDao = TicketDatabase(context).OrgDao()
        // The quotes around the served name are kept as part of it.
        assertEquals("\"Testverbund Nord\"", orgDao.getOrgName(6100))
        assertEquals(1, orgDao.getTariffOfOrg(6100))
        assertEquals("Deutschlandticket", orgDao.getProductName(9999, 1))
        assertEquals("Marktplatz", orgDao.getLocationName(1002, 1))
        val locks = LocksDatabase(context).LocksDao()
        // Each lock lookup returns the listed value it is asked for, 77 for SAM 77.
        assertEquals(77, locks.getLockSAM(77))
        assertEquals(6300, locks.getLockOrg(6300))
        assertEquals(5, locks.getLockKeySym(5, 2, 6100, Date()))
        assertEquals("0A1B", locks.getLockKeyAsym("0A1B", Date()))
        // The download date is stored as today, compared at DateFormats.default precision.
        assertEquals(DateFormats.default.format(Date()), DateFormats.default.format(getCurrentBlackListDownloadDate(context)!!))
    }

    @Test
    fun aStartWhileTheBlacklistUpdateRunsStartsNoSecondUpdate() {
        serveBlacklistDb("B;6100;4711;1;0")
        serveVersion()
        // as MainFragment starts it again, created anew before the first download has ended
        downloadAndSaveLatestBlacklist(viewModel, context)
        // This second download starts before the first one has ended.
        download()
        // Toasts still queued on the main looper are shown before they are counted.
        ShadowLooper.idleMainLooper()
        assertEquals(3, ShadowToast.shownToastCount()) // two "gestartet", one "beendet"
    }

    @Test
    fun organisationLinesThatDoNotParseAreSkipped() {
        serveBlacklistDb("B;6100;4711;1;0")
        serveVersion()
        serveMasterAndLockData()
        // Replaces the organisation list with a valid row, a one-field line and a row with a
        // non-numeric id. The download must still end with its success toast and keep the valid
        // row.
        served.serve("masterdata.example/prod/orgliste.csv", "header\n6100;TNV;Testverbund Nord\nEnde\nx;X;Y\n".toByteArray())
        download()
        assertEquals("Testverbund Nord", TicketDatabase(context).OrgDao().getOrgName(6100))
    }

    @Test
    fun aLockedSamStaysListedWhileTheListIsReplaced() {
        serveBlacklistDb("B;6100;4711;1;0")
        serveVersion()
        serveMasterAndLockData()
        download()
        // 2000 SAM entries, 77 among them, make the replacement take long enough for many lookups
        // to run during it.
        val sams = (1..2000).joinToString("") { "<txslsam><samSperrkandidat>$it</samSperrkandidat><samSequenznummer>3</samSequenznummer></txslsam>" }
        served.serve("locklists.example/prod/resSLSam.xml", "<list>$sams</list>".toByteArray())
        downloadAndSaveLatestBlacklist(viewModel, context)
        // a verification looks SAM 77 up while its list is replaced
        val locks = LocksDatabase(context).LocksDao()
        var unlisted = 0
        // Polls while any child job of the view model's scope is active, counting each lookup that
        // misses SAM 77. Zero means it was never absent while the list was replaced.
        while (viewModel.viewModelScope.coroutineContext[Job]!!.children.any { it.isActive }) if (locks.getLockSAM(77) == null) unlisted++
        assertEquals(0, unlisted)
    }

    @Test
    fun aBlacklistedTicketIsRatedInvalidWithNamesFromMasterData() {
        serveBlacklistDb("B;6100;4711;1;0")
        serveVersion()
        serveMasterAndLockData()
        download()
        val ticket = ETicketData(entitlement("4711"))
        // Rates the ticket against the downloaded blacklist and fills its names from the master
        // data tables.
        ticket.setTicketIssuerAndVDVdata(BlacklistDatabase(context).BlacklistDao(), TicketDatabase(context).OrgDao())

        // BLACKLISTED at entitlement index 0, since number 4711 under org 6100 is in the served
        // blacklist.
        assertEquals(Pair(ValidityLevel.BLACKLISTED, 0), ticket.getValidEntitlement())
        val rated = ticket.entitlements[0] as ParsedEntitlement
        assertEquals("Testverbund Nord", rated.issuerName)
        assertEquals("Deutschlandticket", rated.ticketDescription)
        // A place becomes its number, a space and the location name from orte.csv.
        assertEquals("1001 Hauptbahnhof", rated.startOrtNr)
        assertEquals("1002 Marktplatz", rated.zielOrtNr)
    }

    @Test
    fun scansAreListedNewestFirst() {
        val dao = TicketDatabase(context).TicketDao()
        TicketDataRepository.insertTicketData(dao, ValidityLevel.BARCODE_INVALID, "i0AB", "no ticket found")
        // The pause gives the second scan a later time stamp.
        Thread.sleep(5)
        TicketDataRepository.insertTicketData(ETicketData(entitlement("4712")), dao, ValidityLevel.VALID, 0)

        val list = show(ValidationHistoryFragment()).requireView().findViewById<RecyclerView>(R.id.validation_entries)!!
        // Waits until both rows are laid out, since findViewHolderForAdapterPosition only finds
        // rows that are bound.
        waitFor { list.childCount == 2 }
        fun row(position: Int, id: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id)!!.text.toString()
        // Newest first: the VDV scan, stored second, is row 0 and is numbered 2.
        assertEquals(listOf("Nr. 2", "Ergebnis: Gültig", "Art: VDV"),
            listOf(row(0, R.id.history_ticket_index), row(0, R.id.history_ticket_validation_result), row(0, R.id.history_ticket_type)))
        assertEquals(listOf("Nr. 1", "Ergebnis: Ungültig", "Art: Error"),
            listOf(row(1, R.id.history_ticket_index), row(1, R.id.history_ticket_validation_result), row(1, R.id.history_ticket_type)))
    }

    @Test
    fun registrationIsRefusedAndTheDeviceStaysUnlicensed() {
        val screen = show(LicenseManagementFragment())
        // The click opens a dialog, whose fields are filled and confirmed as a user would.
        screen.requireView().findViewById<Button>(R.id.device_register_button)!!.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.deviceNameInput)!!.setText("Kasse 1")
        dialog.findViewById<EditText>(R.id.licenseKeyInput)!!.setText("KEY-1234")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The registration is refused; the test waits for the licence error toast.
        waitFor { ShadowToast.getTextOfLatestToast() == context.getString(R.string.device_licence_error) }
        // No device id is stored after the refusal.
        assertEquals("", context.getSharedPreferences("DtktPrefs", Context.MODE_PRIVATE).getString("deviceId", ""))
        assertEquals(LicenseType.UNLICENSED, getActiveLicenseType(context))
        // A fresh fragment shows the not-configured status.
        assertEquals(context.getString(R.string.licensing_device_not_configured), text(show(LicenseManagementFragment()), R.id.licensing_status_value))
    }

    @Test
    fun noServerReachableGivesTheAppsMessage() {
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening on it;
        // that port is set as the https proxy port.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty("https.proxyPort", closedPort.toString())
        // The download is expected to end with the app's error toast instead of the success text.
        download(done = "Fehler beim Download der Sperrliste aufgetreten")
        // Nothing is written to the blacklist table.
        assertEquals(0, BlacklistDatabase(context).BlacklistDao().getCount())
    }
}
