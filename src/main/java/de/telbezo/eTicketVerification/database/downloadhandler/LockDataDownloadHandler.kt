/*
 * Downloads four lock lists as XML over HTTP, extracts their records with regular expressions and
 * replaces the matching tables in the local locks database. downloadLockData fetches every
 * document before writing anything, then saves each list that arrived. A list whose download
 * failed is skipped, so its table keeps its previous rows. Each save method turns regex matches
 * into entity objects, then deletes and inserts inside one database transaction. The calls to
 * execute() block the calling thread until each response arrives.
 */
package de.telbezo.eTicketVerification.database.downloadhandler

import de.telbezo.eTicketVerification.database.LocksDatabase
import de.telbezo.eTicketVerification.database.entities.LockListKeyAsymEntry
import de.telbezo.eTicketVerification.database.entities.LockListKeySymEntry
import de.telbezo.eTicketVerification.database.entities.LockListOrgEntry
import de.telbezo.eTicketVerification.database.entities.LockListSamEntry
import java.io.IOException
import java.text.SimpleDateFormat
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Has no instance state; callers use the companion's functions directly, as in
 * LockDataDownloadHandler.downloadLockData(db).
 */
class LockDataDownloadHandler {
    companion object {
        private const val lockKeyAsymUrl : String = "https://locklists.example/prod/resSLKAsym.xml"
        private const val lockKeySymUrl : String = "https://locklists.example/prod/resSLKSym.xml"
        private const val lockOrgUrl : String = "https://locklists.example/prod/resSLOrg.xml"
        private const val lockSamUrl : String = "https://locklists.example/prod/resSLSam.xml"

        private val httpClient = OkHttpClient()
        lateinit var response : okhttp3.Response

        fun downloadLockData(db: LocksDatabase) {
           val lockKeyAsymXML = readXmlFromUrl(lockKeyAsymUrl)
           val lockKeySymXML = readXmlFromUrl(lockKeySymUrl)
           val lockOrgXML = readXmlFromUrl(lockOrgUrl)
           val lockSamXml = readXmlFromUrl(lockSamUrl)

            // A null here means that request failed or had no body, and the old rows for that list
            // stay untouched.
            if (lockKeyAsymXML != null) {
                saveKeyAsymToDb(db, lockKeyAsymXML)
            }

            if (lockKeySymXML != null) {
                saveKeySymToDb(db, lockKeySymXML)
            }

            if (lockOrgXML != null) {
                saveLockOrgToDb(db, lockOrgXML)
            }

            if (lockSamXml != null) {
                saveLockSamToDb(db, lockSamXml)
            }
        }

        private fun saveKeyAsymToDb(db: LocksDatabase, lockKeyAsymXML: String) {

            // Parses the keyAkzeptanzEnde text in yyyy-MM-dd form into a Date at midnight in the
            // default time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd")

            // Requires this exact element order with only whitespace between tags, so an entry
            // with attributes, comments or reordered children is silently dropped. Group 1 is the
            // applicant id, group 2 the hex signature key and group 3 the end date.
            val pattern = Regex("<txslasymkey>\\s*<sperrAntragssteller_ID>(\\d+)</sperrAntragssteller_ID>\\s*<keyId>\\s*<signaturSchluessel>([\\da-fA-F]+)</signaturSchluessel>\\s*</keyId>\\s*<keyAkzeptanzEnde>(\\d{4}-\\d{2}-\\d{2})</keyAkzeptanzEnde>\\s*</txslasymkey>")
            val matches = pattern.findAll(lockKeyAsymXML)

            // toInt throws for a digit run beyond Int range, which aborts this list before its
            // transaction starts. For example, <sperrAntragssteller_ID>42</sperrAntragssteller_ID>
            // yields 42.
            val parsedKeysAsym = matches.map { matchResult ->
                LockListKeyAsymEntry(
                    matchResult.groupValues[1].toInt(),
                    matchResult.groupValues[2],
                    sdf.parse(matchResult.groupValues[3])!!
                )
            }.toList()

            // The transaction keeps the delete from taking effect if the insert fails. A document
            // with no matching entries still empties the table.
            db.runInTransaction {
                db.LocksDao().deleteLockKeyAsym()
                db.LocksDao().insertLockKeyAsym(parsedKeysAsym)
            }
        }

        private fun saveKeySymToDb(db: LocksDatabase, lockKeySymXML: String) {

            val sdf = SimpleDateFormat("yyyy-MM-dd")

            // The groups are key number, key version, holder id and end date, in that order.
            val pattern = Regex("<txslsymkey>\\s*<keySperrkandidat>\\s*<schluesselNummer>(\\d+)</schluesselNummer>\\s*<schluesselVersion>(\\d+)</schluesselVersion>\\s*<schluesselInhaber_ID>(\\d+)</schluesselInhaber_ID>\\s*</keySperrkandidat>\\s*<keyAkzeptanzEnde>(\\d{4}-\\d{2}-\\d{2})</keyAkzeptanzEnde>\\s*</txslsymkey>")
            val matches = pattern.findAll(lockKeySymXML)

            val parsedKeysSym = matches.map { matchResult ->
                LockListKeySymEntry(
                    matchResult.groupValues[1].toInt(),
                    matchResult.groupValues[2].toInt(),
                    matchResult.groupValues[3].toInt(),
                    sdf.parse(matchResult.groupValues[4])!!
                )
            }.toList()

            db.runInTransaction {
                db.LocksDao().deleteLockKeySym()
                db.LocksDao().insertLockKeySym(parsedKeysSym)
            }
        }

        private fun saveLockOrgToDb(db: LocksDatabase, lockOrgXML: String) {

            // Matches orgSperrkandidat anywhere in the document, without needing an enclosing
            // element.
            val pattern = Regex("<orgSperrkandidat>(\\d+)</orgSperrkandidat>")
            val matches = pattern.findAll(lockOrgXML)

            val parsedLockOrg = matches.map { matchResult ->
                LockListOrgEntry(
                    matchResult.groupValues[1].toInt()
                )
            }.toList()

            db.runInTransaction {
                db.LocksDao().deletLockOrg()
                db.LocksDao().insertLockOrg(parsedLockOrg)
            }

        }

        private fun saveLockSamToDb(db: LocksDatabase, lockSamXml: String) {

            // The groups are the SAM candidate and its sequence number.
            val pattern = Regex("<txslsam>\\s*<samSperrkandidat>(\\d+)</samSperrkandidat>\\s*<samSequenznummer>(\\d+)</samSequenznummer>\\s*</txslsam>")
            val matches = pattern.findAll(lockSamXml)

            val parsedLockSam = matches.map { matchResult ->
                LockListSamEntry(
                    matchResult.groupValues[1].toInt(),
                    matchResult.groupValues[2].toInt()
                )
            }.toList()

            db.runInTransaction {
                db.LocksDao().deleteLockSam()
                db.LocksDao().insertLokSam(parsedLockSam)
            }
        }

        // Returns the response body, or null when the request fails with an IOException.
        fun readXmlFromUrl(url: String): String? {
            val client = OkHttpClient()

            val request = Request.Builder()
                .url(url)
                .build()

            // Turning a non-2xx status into an IOException sends it down the same null path as a
            // network error.
            return try {
                // use closes the response, and with it the connection, even when the status check
                // throws.
                client.newCall(request).execute().use { response ->

                    if (!response.isSuccessful) throw IOException("Unexpected code ${response.code}")

                    // Reads the whole body into memory as one string, which is needed because the
                    // regexes scan the full text.
                    response.body?.string()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }

    }
}
