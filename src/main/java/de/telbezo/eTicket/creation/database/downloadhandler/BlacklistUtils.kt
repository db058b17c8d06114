/*
 * Refreshes the local blacklist and records when that happened. downloadAndSaveLatestBlacklist
 * checks for a Wi-Fi or cellular connection and starts the org and lock data downloads in their
 * own coroutines. On one guarded coroutine it then replaces the blacklist database file as a
 * whole, and falls back to a zipped semicolon-separated import when the resulting table has no
 * first entry. After a success it fetches a version timestamp and stores it, with today's date, in
 * the "DtktPrefs" preferences that the getters read back. The viewModel's blackListUpdateIsRunning
 * flag is the shared state that keeps two blacklist refreshes from overlapping.
 */
package de.telbezo.eTicket.creation.database.downloadhandler

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import de.telbezo.eTicketVerification.R
import de.telbezo.eTicketVerification.database.BlacklistDatabase
import de.telbezo.eTicketVerification.database.LocksDatabase
import de.telbezo.eTicketVerification.database.TicketDatabase
import de.telbezo.eTicketVerification.database.downloadhandler.LockDataDownloadHandler
import de.telbezo.eTicketVerification.database.downloadhandler.OrgDataDownloadHandler
import de.telbezo.eTicketVerification.database.downloadhandler.readTextFromUrl
import de.telbezo.eTicketVerification.database.entities.BlacklistEntry
import de.telbezo.eTicketVerification.util.DateFormats
import de.telbezo.eTicketVerification.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.zip.ZipInputStream

/**
 * Returns at once; the work finishes later on viewModelScope IO coroutines and all feedback
 * reaches the user as toasts. The try only covers setup, not exceptions thrown inside the launched
 * coroutines.
 */
fun downloadAndSaveLatestBlacklist(viewModel: MainViewModel, context: Context) {
    try {
        if (!isNetworkAvailable(context)) {
            showToastMessage(context, "Bitte überprüfen Sie Ihre Internetverbindung!")
            return
        }
        val ticketDb = TicketDatabase(context)
        val lockDb = LocksDatabase(context)
        // The org and lock downloads run concurrently and ignore the running flag, so every call
        // starts them again; their outcome is not reported here.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            OrgDataDownloadHandler.downloadOrgData(ticketDb)
        }
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            LockDataDownloadHandler.downloadLockData(lockDb)
        }
        showToastMessage(context, "Download der Sperrlisten gestartet")
        val blacklistDB = BlacklistDatabase(context)
        // The flag is tested and set on the caller's thread before launching. A call made while a
        // refresh runs still starts the org and lock downloads but skips the blacklist part.
        if (!viewModel.blackListUpdateIsRunning) {
            viewModel.blackListUpdateIsRunning = true
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                var newBlackListDataFound = downloadBlacklistAsDB(context, blacklistDB)
                Log.d("bconnDownload", "downloadBlacklistAsDB ended ")

                // The CSV import runs only when the table is empty after the file swap, and its
                // result then replaces the earlier one. If the file download failed but the old
                // table still has rows, no import happens and the error toast is shown.
                if(blacklistDB.BlacklistDao().firstEntry() == null){
                    newBlackListDataFound = downloadAndSaveBlacklistasCSV(blacklistDB)
                }
                // The flag is cleared after both attempts, whichever of them succeeded.
                viewModel.blackListUpdateIsRunning = false
                if (!newBlackListDataFound) {
                    showToastMessage(context, "Fehler beim Download der Sperrliste aufgetreten")
                } else {
                    // Only when the version text can be fetched and parsed are the dates stored
                    // and the finish toast shown; otherwise a successful download ends silently.
                    val currentBlackListDate = downloadCurrentBlacklistDate()
                    if (currentBlackListDate != null) {
                        val prefs = context.getSharedPreferences("DtktPrefs", Context.MODE_PRIVATE)
                        // The version date uses the withTime pattern and the download day uses the
                        // default pattern. The getters parse each value with the same format, so
                        // each pair must change together.
                        prefs.edit().putString(
                            "currentBlackListDate", DateFormats.withTime.format(currentBlackListDate)
                        ).putString("currentBlackListDownloadDate", DateFormats.default.format(Date()))
                            .apply()
                        showToastMessage(context, "Download der Sperrlisten beendet")
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Clearing the flag here keeps a failure during setup from leaving it stuck at true.
        e.printStackTrace()
        viewModel.blackListUpdateIsRunning = false
    }
}

/**
 * Returns null when the context is null or the key has never been written.
 */
fun getCurrentBlackListDate(context: Context?): Date? {
    val prefs = context?.getSharedPreferences("DtktPrefs", Context.MODE_PRIVATE)
    val currentBlackListDateString = prefs?.getString("currentBlackListDate", null)
    return if (currentBlackListDateString != null) {
        DateFormats.withTime.parse(currentBlackListDateString)
    } else {
        null
    }
}

/**
 * This holds the local day of the last successful refresh, formatted with the default pattern.
 */
fun getCurrentBlackListDownloadDate(context: Context?): Date? {
    val prefs = context?.getSharedPreferences("DtktPrefs", Context.MODE_PRIVATE)
    val currentBlackListDownloadDateString = prefs?.getString("currentBlackListDownloadDate", null)
    return if (currentBlackListDownloadDateString != null) {
        DateFormats.default.parse(currentBlackListDownloadDateString)
    } else {
        null
    }
}

/**
 * Builds the UI label: either the not-yet-downloaded string or current_backlist_date filled with
 * the version date in the default pattern.
 */
fun getCurrentBlackListDateFormatted(context: Context): String {
    val currentBlackListDate = getCurrentBlackListDate(context)
    return if (currentBlackListDate == null)
        context.getString(R.string.blacklist_not_downloaded_yet)
    else context.getString(R.string.current_backlist_date, DateFormats.default.format(currentBlackListDate))
}

/**
 * Only Wi-Fi and cellular transports count, so an active network on any other transport, such as
 * Ethernet, is reported as unavailable.
 */
private fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork
    val networkCapabilities = connectivityManager.getNetworkCapabilities(network)

    return networkCapabilities != null &&
            (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
}
private fun showToastMessage(context: Context, string:String) {
    // A Toast needs a looping Looper, and IO-dispatcher threads have none, so it is shown on the
    // main thread.
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(context, string, Toast.LENGTH_LONG).show()
    }
}

/**
 * The no-cache headers ask for a fresh copy of the version text. Any exception, including a parse
 * failure, yields null, which the caller treats as "don't record dates".
 */
private suspend fun downloadCurrentBlacklistDate(): Date? {
    try {
        val currentBlacklistVersionText: String? = withContext(Dispatchers.IO) {
            readTextFromUrl(
                BLACKLIST_VERSION_URL, headers = mapOf(
                    "Cache-Control" to "no-cache", "Pragma" to "no-cache"
                )
            )
        }
        if (currentBlacklistVersionText != null) {
            // The shared withTime format is cloned before its time zone is set, so the text is
            // read as UTC without changing the format other callers use.
            val blackListVersionDateTime = DateFormats.withTime.clone() as SimpleDateFormat
            blackListVersionDateTime.timeZone = TimeZone.getTimeZone("UTC")
            return blackListVersionDateTime.parse(currentBlacklistVersionText)
        }else return null
    } catch (e: Exception) {
        return null
    }
}

/**
 * Streams the download into new_database.db in filesDir, deletes the existing blacklist.db and
 * renames the new file into its place. Returns true only after the rename succeeds, and false for
 * a missing body or any exception, including a non-2xx status.
 */
private fun downloadBlacklistAsDB(context: Context, blacklistDB: BlacklistDatabase) : Boolean{
    try {
        // Room is closed first so the old file is released before it is deleted and replaced.
        if (blacklistDB.isOpen) {
            blacklistDB.close()
        }
        Log.d("bconnDownload", "downloadBlacklistAsDB: ")

        val client = OkHttpClient()

        val request = Request.Builder()
            .url(BLACKLIST_DB_URL)
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code ${response.code}")

            response.body?.byteStream()?.use { inputStream ->
                val targetFile = File(context.filesDir, "new_database.db")
                FileOutputStream(targetFile.absolutePath).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }

                val targetDbFile = context.getDatabasePath("blacklist.db")
                if (targetDbFile.exists()) {
                    targetDbFile.delete()
                }

                // If the rename fails, the method returns false even though the old database file
                // has already been deleted.
                if (!targetFile.renameTo(targetDbFile)) {
                    throw IOException("Failed to move the new database file to the database directory.")
                }
                // A lookup during the download opens the old file again; closed, the next one
                // opens the new file.
                blacklistDB.close()

                // Open the new database file as a Room database
                val roomDb = Room.databaseBuilder(
                    context,
                    BlacklistDatabase::class.java,
                    "blacklist.db"
                )
                    .allowMainThreadQueries()
                    .build()

                return true

            } ?: return false
        }
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }
}

/**
 * Clears the table and refills it inside one Room transaction. Any exception thrown in the block,
 * such as a malformed line or the null-result IOException, rolls back to the previous rows and
 * makes the method return false.
 */
fun downloadAndSaveBlacklistasCSV(blacklistDB:BlacklistDatabase) : Boolean{
    try {
        Log.d("bconnDownload", "downloadBlacklistAsCSV: ")
        blacklistDB.runInTransaction {
            // Create OkHttp client
            val client = OkHttpClient()
            // Download the ZIP file
            val result = try {
                client.newCall(Request.Builder()
                    .url(BLACKLIST_CSV_URL)
                    .build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code ${response.code}")

                    // A missing body makes this chain evaluate to null, which is turned into an
                    // exception below; a completed import yields Unit instead.
                    response.body?.byteStream()?.use { inputStream ->
                        ZipInputStream(inputStream).use { zipInputStream ->
                            zipInputStream.nextEntry
                            val blackListDao = blacklistDB.BlacklistDao()
                            blackListDao.deleteAllEntities()
                            val reader = BufferedReader(InputStreamReader(zipInputStream, Charsets.UTF_8), 8192)
                            reader.readLine() // skip first Line
                            // Batches are read until the reader reports no more available data.
                            // For example, 250000 non-blank lines are inserted as batches of
                            // 100000, 100000 and 50000.
                            while (reader.ready()) {
                                val entries = readBatchFromCsv(reader, 100000)
                                blackListDao.insertEntities(entries)
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
            if (result == null) throw IOException("Response body is null")
        }
        return true
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }
}

/**
 * A fresh lazy sequence is built on each call. take stops pulling lines once batchSize entries are
 * collected, so the next call resumes at the following line. Blank lines are skipped and do not
 * count toward the batch.
 */
private fun readBatchFromCsv(reader: BufferedReader, batchSize: Int): List<BlacklistEntry> {
    val entries = mutableListOf<BlacklistEntry>()
    entries.addAll(reader.lineSequence()
        .filter { it.isNotBlank() }
        .take(batchSize)
        .map { line ->
            val (type, orgId, number, instanceNum, lockMode) = line.split(';', limit = 5)
            // With limit 5, any extra semicolons stay in the fifth field. A line with fewer than
            // five fields, or a non-numeric orgId, number or instanceNum, throws and aborts the
            // import. Only the lockMode falls back, so "X;2;5;100;" gives lockMode 0.
            BlacklistEntry(
                type = type,
                orgId = orgId.toInt(),
                number = number.toLong(),
                instanceNum = instanceNum.toInt(),
                lockMode = lockMode.getValidIntOrZero()
            )
        })
    return entries
}

// Helper function to safely convert String to Int or return zero if conversion fails
private fun String.getValidIntOrZero(): Int {
    // Blank, non-numeric or out-of-range text gives 0, so "" becomes 0 and "3" becomes 3.
    return this.toIntOrNull() ?: 0
}


/**
 * The endpoints for the zipped CSV fallback, the complete database file and the version timestamp
 * text, which is parsed as UTC.
 */
private const val BLACKLIST_CSV_URL = "https://blacklist-data.example/prod/csvsl.zip"
private const val BLACKLIST_DB_URL = "https://blacklist-data.example/prod/blacklist.db"
private const val BLACKLIST_VERSION_URL = "https://blacklist-data.example/prod/version.txt"
