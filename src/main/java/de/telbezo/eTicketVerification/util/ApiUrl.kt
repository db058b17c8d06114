package de.telbezo.eTicketVerification.util

/**
 * Base URL of the device and scan API: registration posts to "/device", the scan upload to
 * "/scan".
 */
object ApiUrl {
    const val dtktApiUrl = "https://api.example"

    fun getDtktApiUrl() = dtktApiUrl
}
