/*
 * Maps each ticket validity result to the German message shown to the user.
 */
package de.telbezo.eTicketVerification.util

import de.telbezo.eTicketVerification.parse.datatypes.ValidityLevel

/**
 * The when has no else branch, so a new ValidityLevel value without a text here stops compilation.
 */
fun ValidityLevel.validityToText(): String {
    return when (this) {
        ValidityLevel.VALID -> "gültig"
        ValidityLevel.INVALID -> "ungültig"
        ValidityLevel.NO_GERMAN_TICKET -> "kein Deutschlandticket"
        ValidityLevel.NOT_VALID_YET -> "noch nicht gültig"
        ValidityLevel.NOT_VALID_ANYMORE -> "nicht mehr gültig"
        ValidityLevel.NO_VALID_DATE_FOUND -> "unbekanntes Format"
        // BLACKLISTED marks a blocked entitlement, while BLACKLISTED_APPLICATION marks a blocked
        // chip card.
        ValidityLevel.BLACKLISTED -> "Berechtigung gesperrt!"
        ValidityLevel.BLACKLISTED_APPLICATION -> "Chipkarte gesperrt"
        ValidityLevel.TEST_TICKET -> "Test-Ticket"
        ValidityLevel.DOUBLE_SCAN -> "Ticket doppelt gescannt"
        ValidityLevel.ERROR -> "Fehler bitte nochmal versuchen"
        ValidityLevel.BARCODE_INVALID -> "unbekannter Barcode"
        // Asks the user to hold a chip card that reached the barcode scanner to the NFC reader.
        ValidityLevel.CHIPCARDATBARCODESCANNER -> "Bitte Chipkarte an NFC-Leser halten"
        ValidityLevel.MOTICSERROR -> "Motics Prüfung ungültig"
        ValidityLevel.PASSENGERNAMEMISSING -> "Kein Kundenname gefunden"
    }
}
