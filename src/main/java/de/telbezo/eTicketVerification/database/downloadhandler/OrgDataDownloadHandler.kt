/*
 * Downloads five semicolon-separated CSV files over HTTP and parses each into a list of row
 * objects, dropping lines that do not parse. If all five lists are obtained, it replaces the
 * organisation, comb, location, product and tariff tables in one database transaction. The
 * companion's shared response field ties the steps together: getCsvReaderFromUrl stores each
 * call's response there, the matching parser reads its body to the end, and closeResponse then
 * closes it before the next download starts. Lookups between files match on ids, and the first
 * matching row wins.
 */
package de.telbezo.eTicketVerification.database.downloadhandler

import de.telbezo.eTicketVerification.database.TicketDatabase
import de.telbezo.eTicketVerification.database.entities.Comb
import de.telbezo.eTicketVerification.database.entities.Location
import de.telbezo.eTicketVerification.database.entities.Organisation
import de.telbezo.eTicketVerification.database.entities.Product
import de.telbezo.eTicketVerification.database.entities.TariffArea

import java.io.BufferedReader
import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class OrgDataDownloadHandler {
    /**
     * Columns of the organisation list, in file order: id, short description, long description.
     */
    data class CsvOrganisation(
        val orgId: Int,
        val descShort: String,
        val descLong: String,
    )

    data class CsvLocation(
        val tariffId: Int,
        val locationNr: Int,
        val locationDesc: String,
        val combId: Int,
        val globalId: String,
        val longitude: String,
        val latitude: String
    )

    /**
     * Links a comb id to a bit id within a tariff; used only to look up bitId when building Comb
     * rows.
     */
    data class CsvBitLeiste(
        val tariffId: Int,
        val combId: Int,
        val bitId: Int
    )

    data class CsvProduct(
        val tariffId: Int,
        val productId: Int,
        val productDesc: String
    )

    /**
     * Maps an organisation id to its tariff area id and name; feeds both Organisation.tariffId and
     * the TariffArea table.
     */
    data class CsvOrgIdToTariff(
        val orgId: Int,
        val tariffId: Int,
        val tariffName: String,
    )

    companion object {
        private const val orgListUrl = "https://masterdata.example/prod/orgliste.csv"
        private const val bitLeisteUrl = "https://masterdata.example/stammdaten/bitleiste.csv"
        private const val locationsUrl = "https://masterdata.example/stammdaten/orte.csv"
        private const val productsUrl = "https://masterdata.example/stammdaten/produkte.csv"
        private const val orgIdToTariffIdUrl = "https://masterdata.example/stammdaten/pv2tarifgebiet.csv"

        /**
         * One client is reused for all five requests.
         */
        private val httpClient = OkHttpClient()
        /**
         * Holds only the most recent call, so a reader obtained from it must be fully consumed
         * before closeResponse runs.
         */
        lateinit var response: Response

        // One download at a time, as the readers share the response that closeResponse closes.
        @Synchronized
        fun downloadOrgData(db: TicketDatabase) {
            // Each parser calls toList, which drains the lazy line sequence while the response is
            // still open; only then is it closed.
            val orgListReader = getCsvReaderFromUrl(orgListUrl)
            val orgs = orgListReader?.let { readOrganisations(it) }
            closeResponse()

            val bitLeisteReader = getCsvReaderFromUrl(bitLeisteUrl)
            val bitLeiste = bitLeisteReader?.let { readBitLeiste(it) }
            closeResponse()

            val locationsReader = getCsvReaderFromUrl(locationsUrl)
            val locations = locationsReader?.let { readLocations(it) }
            closeResponse()

            val productsReader = getCsvReaderFromUrl(productsUrl)
            val products = productsReader?.let { readProducts(it) }
            closeResponse()

            val orgIdToTariffReader = getCsvReaderFromUrl(orgIdToTariffIdUrl)
            val orgIdToTariff = orgIdToTariffReader?.let { readOrgIdToTariff(it) }
            closeResponse()

            // If any download, header read or body was missing, nothing is written and the
            // existing database rows stay as they were.
            if (orgs != null && bitLeiste != null && locations != null && products != null && orgIdToTariff != null)
                saveOrgDataToDb(db, orgs, bitLeiste, locations, products, orgIdToTariff)
        }

        /**
         * Swallowing every exception also covers the first call when response was never assigned
         * and closing an already closed response.
         */
        private fun closeResponse() {
            try {
                response.close()
            } catch (_: Exception) {}
        }

        private fun saveOrgDataToDb(db: TicketDatabase, orgs: List<CsvOrganisation>, bitLeiste: List<CsvBitLeiste>, locations: List<CsvLocation>, products: List<CsvProduct>, orgIdToTariff: List<CsvOrgIdToTariff>) {
            // Deletes and inserts run in one transaction, so the tables are cleared and refilled
            // together.
            db.runInTransaction {
                val dao = db.OrgDao()
                dao.deleteOrgs()
                dao.deleteCombs()
                dao.deleteLocations()
                dao.deleteTariffs()
                dao.deleteProducts()

                // Tariff id comes from the first mapping row with the same orgId, e.g. rows
                // (7,100) and (7,200) give org 7 tariff 100; no row gives null.
                dao.insertOrganisations(orgs.map {org ->
                    Organisation(
                        org.orgId,
                        org.descShort,
                        org.descLong,
                        orgIdToTariff.firstOrNull {it.orgId == org.orgId}?.tariffId
                    )
                })

                // One Comb per location row; bitId is the first bit-list row with the same combId,
                // whatever its tariffId, or null if none.
                dao.insertCombs(locations.map {loc ->
                    Comb(
                        loc.combId,
                        loc.tariffId,
                        bitLeiste.firstOrNull {it.combId == loc.combId}?.bitId
                    )
                })

                dao.insertLocations(locations.map {loc ->
                    Location(
                        loc.locationNr,
                        loc.tariffId,
                        loc.locationDesc,
                        loc.globalId,
                        loc.latitude,
                        loc.longitude
                    )
                })

                dao.insertProducts(products.map {prod ->
                    Product(
                        prod.productId,
                        prod.tariffId,
                        prod.productDesc
                    )
                })

                // One TariffArea per mapping row, so a tariff shared by several organisations
                // yields one entry per row.
                dao.insertTariffs(orgIdToTariff.map {trf ->
                    TariffArea(
                        trf.tariffId,
                        trf.tariffName
                    )
                })
            }
        }

        // Returns a reader positioned after the CSV header line, or null on any failure.
        private fun getCsvReaderFromUrl(url: String): BufferedReader? {
            val request = Request.Builder().url(url).build()

            try {
                // The field is assigned before the status check, so a non-successful response is
                // still closed later by closeResponse.
                response = httpClient.newCall(request).execute()
                if (!response.isSuccessful) throw IOException("Unexpected code ${response.code}")
                // apply reads and discards the header line; a null body throws, is caught below,
                // and leads to a null return.
                return response.body?.byteStream()?.bufferedReader()?.apply { readLine() } ?: throw IOException("Empty Response")
            } catch (e: Exception) {
                // Failures are only printed; the caller sees null and skips saving.
                e.printStackTrace()
            }
            return null
        }

        private fun readOrganisations(reader: BufferedReader): List<CsvOrganisation> {
            // Blank lines are skipped; split on ';' does no quote handling, so a ';' inside a
            // field shifts the columns.
            return reader.lineSequence()
                .filter { line -> line.isNotBlank() }
                .map { it.split(';') }
                .mapNotNull { fields ->
                    try {
                        // Destructuring needs at least three fields; fewer throw and the line is
                        // dropped, extra fields are ignored. "5;AB;Alpha Bus" gives (5, "AB",
                        // "Alpha Bus"), while "x;AB;Alpha Bus" fails toInt and is dropped.
                        val (orgId, shortDesc, longDesc) = fields
                        CsvOrganisation(
                            orgId.toInt(),
                            shortDesc,
                            longDesc
                        )
                    } catch (_: Exception) { null }
                }.toList()
        }

        private fun readLocations(reader: BufferedReader): List<CsvLocation> {
            return reader.lineSequence()
                .filter { line -> line.isNotBlank() }
                .map { it.split(';') }
                .mapNotNull { fields ->
                    try {
                        // Needs at least seven fields; columns one, two and four must be integers,
                        // and longitude and latitude stay strings.
                        CsvLocation(
                            fields[0].toInt(),
                            fields[1].toInt(),
                            fields[2],
                            fields[3].toInt(),
                            fields[4],
                            fields[5],
                            fields[6]
                        )
                    } catch (_: Exception) { null }
                }.toList()
        }
        private fun readProducts(reader: BufferedReader): List<CsvProduct> {
            return reader.lineSequence()
                .filter { line -> line.isNotBlank() }
                .map { it.split (';') }
                .mapNotNull { fields ->
                    try {
                        // "12;3;Day ticket" gives tariff 12, product 3, description "Day ticket".
                        val (tariffId, productId, productDesc) = fields
                        CsvProduct(
                            tariffId.toInt(),
                            productId.toInt(),
                            productDesc,
                        )
                    } catch (_: Exception) { null }
                }.toList()
        }

        private fun readBitLeiste(reader: BufferedReader): List<CsvBitLeiste> {
            return reader.lineSequence()
                .filter { line -> line.isNotBlank() }
                .map { line -> line.split(';') }
                .mapNotNull { fields ->
                    try {
                        // All three columns must parse as integers, otherwise the line is dropped.
                        val (tarifId, combId, bitId) = fields
                        CsvBitLeiste(
                            tarifId.toInt(),
                            combId.toInt(),
                            bitId.toInt()
                        )
                    } catch (_: Exception) { null }
                }.toList()
        }

        private fun readOrgIdToTariff(reader: BufferedReader): List<CsvOrgIdToTariff> {
            return reader.lineSequence()
                .filter { line -> line.isNotBlank() }
                .map { line -> line.split(';') }
                .mapNotNull { fields ->
                    try {
                        // First column is the organisation id, second the tariff id; the name is
                        // kept as text.
                        val (orgId, tarifId, tarifName) = fields
                        CsvOrgIdToTariff(
                            orgId.toInt(),
                            tarifId.toInt(),
                            tarifName
                        )
                    } catch (_: Exception) { null }
                }.toList()
        }
    }
}
