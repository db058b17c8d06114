package de.telbezo.eTicketVerification.util

/**
 * getActiveLicenseType checks BUSINESS first, then SINGLE, then UNLICENSED.
 */
enum class LicenseType {
    UNLICENSED, // default value
    SINGLE, // Play Store Lizenz
    BUSINESS // Business Lizenz
}
