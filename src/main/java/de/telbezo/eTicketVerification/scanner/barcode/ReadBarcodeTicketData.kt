/*
 * Turns raw barcode bytes into ticket data by trying four parsers in a fixed order: UIC, VDV-KA,
 * Motics, then Handy. The first non-null result is returned. Each parser is handed
 * context::readAssetBytes so it can load asset files by name. If no parser matches, or any of them
 * throws, an error ticket is returned that holds a short printable preview from
 * filterPrintableCharacters and the full bytes as Base64. An analytics event is logged on every
 * call, before any parsing.
 */
package de.telbezo.eTicketVerification.scanner.barcode

import android.content.Context
import android.os.Bundle

import de.telbezo.eTicketVerification.parse.ParsingData
import de.telbezo.eTicketVerification.parse.datatypes.ETicketData
import de.telbezo.eTicketVerification.parse.datatypes.errorTicketData
import de.telbezo.eTicketVerification.parse.uic.parseUICTicket
import de.telbezo.eTicketVerification.parse.vdv_ka.parseHandyTicket
import de.telbezo.eTicketVerification.parse.vdv_ka.parseMoticsTicket
import de.telbezo.eTicketVerification.parse.vdv_ka.parseVDVKATicket
import de.telbezo.eTicketVerification.scanner.barcode.assets.readAssetBytes
import de.telbezo.eTicketVerification.util.MyAnalytics

import java.util.Base64

fun ByteArray.readBarcodeTicketData(context: Context): ETicketData {
    // Track that a barcode was scanned
    val bundle = Bundle().apply {
        putString("barcode_scan", "true")
    }
    MyAnalytics.logEvent("custom_event", bundle)


    try {

        // Each parser gets a fresh ParsingData over the same bytes, so a failed attempt's read
        // position does not affect the next one. Because of this, the order decides which format
        // wins when several could match.
        val uicTicket = ParsingData(this).parseUICTicket(context::readAssetBytes)
        if (uicTicket != null) return uicTicket

        val vdvKaTicket =
            ParsingData(this).parseVDVKATicket(context::readAssetBytes, null)
        if (vdvKaTicket != null) return vdvKaTicket

        val moticsTicket = ParsingData(this).parseMoticsTicket(context::readAssetBytes)
        if (moticsTicket != null) return moticsTicket

        val handyTicket = ParsingData(this).parseHandyTicket(context::readAssetBytes)
        if (handyTicket != null) return handyTicket

        // No parser recognised the barcode, return an error ticket
        val customByteArrayAsStringFiltered = this.filterPrintableCharacters()
        // The Base64 copy keeps every raw byte, while the preview is filtered and truncated.
        val base64encoded = Base64.getEncoder().encodeToString(this)

        return errorTicketData(
            "Kein gültiger Barcode erkannt",
            customByteArrayAsStringFiltered,
            base64encoded
        )
    } catch (e: Exception) {
        // An exception from any parser ends the chain, so later parsers are not tried. The
        // exception text is appended to the preview.
        val customByteString = this.filterPrintableCharacters()
        return errorTicketData(
            "Fehler beim Lesen des Tickets aufgetreten!",
            "$customByteString $e",
            Base64.getEncoder().encodeToString(this)
        )
    }
}

/**
 * Keeps only bytes 32..126, then cuts the result to 40 characters. For example, 0x01 'A' 0xFF 'B'
 * gives "AB"; 0xFF is -1 as a signed Byte and is dropped.
 */
fun ByteArray.filterPrintableCharacters(): String {
    val maxLength = 40
    // Only keep readable characters to prevent non-understandable characters in final json string
    val customByteArrayAsStringFiltered = with(StringBuilder()) {
        this@filterPrintableCharacters.forEach { byte ->
            if (byte in 32..126) {
                this.append(byte.toInt().toChar())
            }
        }
        if (this.toString().length <= maxLength) {
            this.toString()
        } else {
            this.toString().substring(0, maxLength)
        }
    }
    return customByteArrayAsStringFiltered
}
