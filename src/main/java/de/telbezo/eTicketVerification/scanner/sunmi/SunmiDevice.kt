package de.telbezo.eTicketVerification.scanner.sunmi

import android.os.Build

/**
 * The model name of a Sunmi device (for example "V2s" or "D3 MINI"), or "" on any other device.
 */
fun sunmiDevice(): String = if (Build.BRAND.equals("SUNMI", ignoreCase = true)) Build.MODEL else ""
