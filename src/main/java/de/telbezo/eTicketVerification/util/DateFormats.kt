package de.telbezo.eTicketVerification.util

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The date formats the app shows and stores. The formats are shared: a caller that sets a time
 * zone sets it for all, so the blacklist version download sets UTC on a clone of [withTime].
 */
object DateFormats {
    val default = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
    val withTime = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY)
    val humanReadable = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
    val timeOnly = SimpleDateFormat("HH:mm", Locale.GERMANY)
}
