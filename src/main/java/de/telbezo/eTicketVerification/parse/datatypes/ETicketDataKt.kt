/*
 * Factory functions that build failure results: each returns an ETicketData with no entitlements,
 * a TicketStatus at the matching level, and the given barcode text.
 */
@file:JvmName("ETicketDataKt")

package de.telbezo.eTicketVerification.parse.datatypes

fun errorTicketData(reason: String? = null, loggedReason: String? = null, barcodeData: String = ""): ETicketData = emptyTicketData(
    TicketStatusLevel.ERROR,
    reason,
    loggedReason,
    barcodeData
)

/**
 * Uses a fixed user-facing reason and records no logged reason.
 */
fun blacklistedApplicationData(barcodeData: String = ""): ETicketData = emptyTicketData(
    TicketStatusLevel.BLACKLISTED_APPLICATION,
    "Blacklisted application",
    null,
    barcodeData
)

fun invalidTicketData(reason: String? = null, loggedReason: String? = null, barcodeData: String = ""): ETicketData = emptyTicketData(
    TicketStatusLevel.INVALID,
    reason,
    loggedReason,
    barcodeData
)

private fun emptyTicketData(
    statuslevel: TicketStatusLevel,
    reason: String?,
    loggedReason: String?,
    barcodeData: String
): ETicketData {
    // applicationId stays at its default, so these failure results never carry one.
    return ETicketData(emptyList(), TicketStatus(statuslevel, reason, loggedReason), barcodeData)
}
