/*
 * Parses a barcode whose first three bytes match a fixed marker into ETicketData. The header gives
 * a format version, RICS code, key identifier, signature and a length-prefixed compressed block.
 * checkUICSignature turns these into a key label, and the block is inflated and split into records
 * keyed by a six-character id. With a U_FLEX record, the raw barcode goes to
 * org.uic.barcode.Decoder, which reads the first traveller and first document. Otherwise U_HEAD,
 * U_TLAY and the issuer's BL record are read by fixed offsets and free-text date heuristics. Every
 * next* call advances the shared ParsingData cursor, so the reads must stay in the order written.
 */
package de.telbezo.eTicketVerification.parse.uic

import de.telbezo.eTicketVerification.parse.ParsingData
import de.telbezo.eTicketVerification.parse.datatypes.ETicketData
import de.telbezo.eTicketVerification.parse.datatypes.ParsedEntitlement
import de.telbezo.eTicketVerification.parse.datatypes.TicketStatus
import de.telbezo.eTicketVerification.parse.datatypes.TicketStatusLevel
import de.telbezo.eTicketVerification.parse.datatypes.ValidityLevel
import de.telbezo.eTicketVerification.parse.hasFinishedParsing
import de.telbezo.eTicketVerification.parse.nextBytes
import de.telbezo.eTicketVerification.parse.nextDate
import de.telbezo.eTicketVerification.parse.nextUInt
import de.telbezo.eTicketVerification.parse.skip

import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * The three marker bytes are consumed whether or not they match, and a mismatch returns null.
 * After them come fixed ASCII fields: 2 digits of version, 4 of RICS code and 5 of key identifier.
 */
fun ParsingData.parseUICTicket(readAssetBytes: (filename: String) -> ByteArray): ETicketData? = if (this.nextUInt(3) == 2315604u) {
    val formatVersion = this.nextString(2).toIntOrNull()
    val ricsCode = this.nextString(4)
    val issuerKeyIdentifier = this.nextString(5)
    // Version 1 uses a 50-byte signature. Every other value, including a version that fails
    // toIntOrNull and is null, uses 64 bytes.
    val signature = if (formatVersion == 1) {
        this.nextBytes(50)
    } else {
        this.nextBytes(64)
    }
    // The block length is four ASCII digits, e.g. "0123" reads 123 bytes. Non-digits make toInt
    // throw, and nothing here catches it.
    val sectionLength = this.nextString(4).toInt()
    val compressedData = this.nextBytes(sectionLength)

    // The signature is checked against the still-compressed bytes, and the returned label becomes
    // issuerName.
    val keyLabel = checkUICSignature(readAssetBytes, ricsCode, issuerKeyIdentifier, signature, compressedData)

    val decompressedData = extractZLibData(compressedData)
    // The outer parser's bytes go along so the U_FLEX path can decode them again and both paths
    // can return them Base64-encoded.
    ParsingData(decompressedData).parseUncompressedSection(ricsCode, issuerKeyIdentifier, keyLabel, this.bytes)
} else {
    null
}

/**
 * Turns the inflated records into one ParsedEntitlement. The presence of U_FLEX picks the
 * decoder-based path; otherwise the fixed-layout and text-scanning path runs.
 */
private fun ParsingData.parseUncompressedSection(ricsCode: String, issuerKeyIdentifier: String, keyLabel: String, barcodeData: ByteArray): ETicketData {
    val recordsMap = buildMap {
        // Records are read until the data ends. A later record with the same id replaces an
        // earlier one in the map.
        while (!this@parseUncompressedSection.hasFinishedParsing) {
            val record = nextRecord() ?: break
            put(record.first, record.second)
        }
    }
    // A missing record yields version 0 and null data, so the checks below only test the data for
    // null.
    val (u_head_version, u_head) = recordsMap["U_HEAD"] ?: Pair(0, null)
    val (u_tlay_version, u_tlay) = recordsMap["U_TLAY"] ?: Pair(0, null)
    // These ids carry the RICS code as a prefix, e.g. RICS "1080" looks up "1080VU" and "1080BL".
    val (vu_version, vu) = recordsMap["${ricsCode}VU"] ?: Pair(0, null)
    val (bl_version, bl) = recordsMap["${ricsCode}BL"] ?: Pair(0, null)
    val (u_flex_version, u_flex) = recordsMap["U_FLEX"] ?: Pair(0, null)

    if (u_flex != null ) {
        //UIC Neu!

        val parser = org.uic.barcode.Decoder(barcodeData)
        // The Decoder parses the whole raw barcode again, independently of the records split
        // above.
        var issuedDate = parser.uicTicket.issuerDetails.issuingDate
        // Get the first traveler details
        val firstTraveler = parser.uicTicket.travelerDetails.travelers.firstOrNull()

        // Extract details from the first traveler
        val dob = firstTraveler?.dateOfBirth
        val firstName = firstTraveler?.firstName
        val SecondName = firstTraveler?.secondName
        val lastName = firstTraveler?.lastName

        // Each name part that is present is followed by one space, so "Max", null, "Muster" gives
        // "Max Muster " with a trailing space. All three null gives an empty string.
        val travelerName = "${if (firstName != null) "${firstName} " else ""}" +
                "${if (SecondName != null) "$SecondName " else ""}" +
                "${if (lastName != null) "${lastName} " else ""}"

        val firstEntity = parser.uicTicket.documentData.firstOrNull()
        var validFrom: Date? = null
        var validTo: Date?= null
        var price = ""
        var productType = ""
        var tariff = ""

        // Only a SimpleOpenTicket document fills dates, price, product and tariff. Any other type,
        // or no document at all, leaves null dates and empty strings.
        if (firstEntity is org.uic.barcode.ticket.api.impl.SimpleOpenTicket) {

            validFrom = firstEntity.validFrom
            validTo = firstEntity.validUntil
            price = firstEntity.getPrice().toString()
            productType = firstEntity.productId
            tariff = firstEntity.tariffs.firstOrNull()?.tariffDescription ?: ""
            var jobTicket = tariff
            // A case-insensitive "DEUTSCH" or "JOB" in the first tariff description overrides the
            // product id with "9999".
            if (jobTicket.contains("DEUTSCH", true) || jobTicket.contains("JOB", true)) {
                productType = "9999"
            }
        }


        // ticketId is the issuer PNR as text, or empty when it is null.
        val personalNo = parser.uicTicket.issuerDetails.issuerPNR?.toString() ?: ""

        var rics = ricsCode

        // The unnamed arguments fill ParsedEntitlement's parameters after ticketPrice in
        // declaration order, and the tariff description sits fourth among them.
        return ETicketData(
            entitlement = ParsedEntitlement(
                productID = productType ,
                validFrom = validFrom,
                validTo = validTo,
                passengerName = travelerName,
                ticketId = personalNo,
                passengerBirthday = dob,
                medium = "BARCODE",
                barcodeType = "UIC 918.9",
                kvporgid = rics,
                prodKeyOrgID = issuerKeyIdentifier,
                issuerName = keyLabel,
                ticketPrice = price,
                "",
                "",
                "",
                tariff,
                "",
                "",
                null,
                issuingDate = issuedDate,
                ticketStatus = "7",
                entitlementValidityLevel = ValidityLevel.VALID
            ),
            status = TicketStatus(),
            barcodeData = Base64.getEncoder().encodeToString(barcodeData)
        )


    } else {


        //UIC Old!

        var name: String = ""

        // A 41-byte U_HEAD holds a 4-char field, a 15-char name, one skipped byte, then 16 and 1
        // chars. Any other size holds a 20-char name, then 12 and 1 chars. Both end with 2 and 2
        // chars. name becomes ticketId unless an ST01 text field replaces it.
        if (u_head != null) {
            val u_head_parser = ParsingData(u_head)
            val lfdNr = u_head_parser.nextString(4)
            if (u_head.size == 41) {
                name = u_head_parser.nextString(15)
                u_head_parser.skip(1)
                val kundenNr1 = u_head_parser.nextString(16)
                val kundenNr2 = u_head_parser.nextString(1)
            } else {
                name = u_head_parser.nextString(20)
                val kundenNr1 = u_head_parser.nextString(12)
                val kundenNr2 = u_head_parser.nextString(1)
            }
            val kundenNr3 = u_head_parser.nextString(2)
            val start = u_head_parser.nextString(2)
        }
        var users: MutableList<String> = mutableListOf()
        var all_text: String = ""
        var rest_of_text: String = ""
        var validFrom: Date? = null
        var validTo: Date? = null
        var productId: String = ""
        var vuBirthday: Date? = null

        // U_TLAY starts with a 4-char layout mark and a 4-char entry count. Each entry then has
        // five fixed-width numeric fields, a 4-digit byte length and that many bytes of text. Text
        // like "ü" takes two of those bytes.
        if (u_tlay != null) {
            val u_tlay_parser = ParsingData(u_tlay)
            val fcb_version_mark = u_tlay_parser.nextString(4)
            // The count is trimmed, so it may be space-padded. A count of 0 makes 1..0 empty, and
            // no entry is read.
            val number_of_entries = u_tlay_parser.nextString(4).trim().toInt()

            var veto: String = ""

            for (i in 1..number_of_entries) {
                val fsb_identifier = u_tlay_parser.nextString(2).toInt()
                val fsb_id = u_tlay_parser.nextString(2).toInt()
                val fsb_data_start = u_tlay_parser.nextString(2).toInt()
                val fsb_alloc_len = u_tlay_parser.nextString(2).toInt()
                val pfe = u_tlay_parser.nextString(1).toInt()
                val fbsl = u_tlay_parser.nextString(4).toInt()
                val fbtx = u_tlay_parser.nextString(fbsl)
                // all_text keeps every non-blank text line. It becomes the fallback passengerName
                // when parsing is judged unsuccessful.
                if (!fbtx.isNullOrBlank()) {
                    all_text += fbtx + "\n"
                }
                val fbcheck = fbtx.uppercase()
                // For each text the chain is tried in order and the first match wins. A
                // product-marker text therefore never reaches the date rules, and ST01 texts never
                // reach the regex date rules below.
                if (fbcheck.contains("DEUTSCHLAND") && fbcheck.contains("TICKET"))
                    productId = "9999"
                else if (fbcheck.contains("JOB") && fbcheck.contains("TICKET"))
                    productId = "9998" //besonderer Wert
                else if (contains49(fbtx))
                    productId = "9999"
                else  if (fcb_version_mark == "ST01") {
                    if (fsb_identifier == 0 && fsb_id == 1) {
                        name = fbtx
                    }
                    if (fsb_identifier == 6 && fsb_id == 1) {
                        vuBirthday = parseBirthdate(fbtx)
                    }
                    if (fsb_identifier == 7 && fsb_id == 1) {
                        validFrom = parseDate(fbtx)
                    }
                    if (fsb_identifier == 8 && fsb_id == 1) {
                        validTo = parseDate(fbtx)
                    }
                    if (fsb_identifier == 9 && fsb_id == 1) {
                        rest_of_text = fbtx
                    }
                } else if (containsValidity(fbtx).isNotEmpty() == true) {
                    validFrom = containsValidity(fbtx)[0]
                    validTo = containsValidity(fbtx)[1]
                } else if (containsValiditwithOutTime(fbtx).isNotEmpty() == true) {
                    validFrom = containsValiditwithOutTime(fbtx)[0]
                    validTo = containsValiditwithOutTime(fbtx)[1]
                } else if (containsValidityEnglish(fbtx).size > 1) {
                    validFrom = containsValidityEnglish(fbtx)[0]
                    validTo = containsValidityEnglish(fbtx)[1]
                }
                else if (fbtx.contains("Gültigkeitstag") && containsStartDate(fbtx) != null) {
                    // Example: "Gerne wünschen wir Ihnen eine angenehme Reise Gültigkeitstag 30.08.2023 Reisetag"
                    validFrom = containsStartDate(fbtx)
                    // The end becomes the first of the following month at 03:00, e.g. a start on
                    // day 30 of one month ends on day 1 of the next.
                    validTo = newValidTo(validFrom)
                }
                else {
                    // A text containing any of these markers is skipped without storing anything.
                    // It still reaches the print of fbtx after the chain.
                    var test = fbtx.uppercase()

                    if (test.contains("DEUTSCHLANDWEIT"))
                        print("ignore")
                    else if (test.contains("2. KLASSE"))
                        print("ignore")
                    else if (test.contains("NAME:"))
                        print("ignore")
                    else if (test.contains("1 PERS.:"))
                        print("ignore")
                    else if (test.contains("PERSON"))
                        print("ignore")
                    else if (test.contains("2 KLASSE"))
                        print("ignore")
                    else if (test.contains("KLASSE"))
                        print("ignore")
                    else if (test.contains("PERS.:"))
                        print("ignore")
                    else if (test.contains("FAHRKARTE"))
                        print("ignore")
                    else if (test.contains("01 ERWACHSENE"))
                        print("ignore")
                    else if (test.contains("00 KINDER"))
                        print("ignore")
                    else if (test.contains("SCHÜLER"))
                        print("ignore")
                    else if (test.contains("KLASSE: 2"))
                        print("ignore")
                    else if (fcb_version_mark == "RCT2") {

                        // A birthday counts only if the first dd.MM.yyyy date in the text lies
                        // more than six years before now.
                        if ((containsBirthday(fbtx) != null)) {
                            vuBirthday = containsBirthday(fbtx)
                        } else if ((fsb_identifier >= 0 && fsb_identifier < 4) && (fsb_id > 51) && (fbtx.length > 1)) {
                            rest_of_text += fbtx + "\n"
                            rest_of_text = rest_of_text.replace("#", " ")
                        } else if (fsb_identifier == 3 && fsb_id == 1 && veto.length == 0) {
                            veto = fbtx.replace("Jahr: ", "")
                        } else if (fsb_identifier == 4 && fsb_id == 1 && veto.length == 0) {
                            veto = fbtx.replace("Jahr: ", "")
                        } else if (fsb_identifier == 6 && fsb_id == 1 && fbtx.length == 5 && validFrom == null) {
                            var tempText: String = fbtx + "." + veto
                            validFrom = parseDate(tempText)
                            validTo = newValidTo(validFrom)
                        } else if (fsb_identifier == 6 && fsb_id == 1 && fbtx.length == 6 && validFrom == null) {
                            var tempText: String = fbtx + veto
                            validFrom = parseDate(tempText)
                            validTo = newValidTo(validFrom)
                        } else if (fsb_identifier == 7 && fsb_id == 1 && fbtx.length == 5 && validFrom == null) {
                            var tempText: String = fbtx + "." + veto
                            validFrom = parseDate(tempText)
                            validTo = newValidTo(validFrom)
                        } else if (fsb_identifier == 7 && fsb_id == 1 && fbtx.length == 6 && validFrom == null) {
                            var tempText: String = fbtx + veto
                            validFrom = parseDate(tempText)
                            validTo = newValidTo(validFrom)
                        }

                    } else {
                        // The birthday, formatted back as dd.MM.yyyy, and the label
                        // "Geburtsdatum:" are removed from the appended text. A date written
                        // another way stays in the text.
                        if ((containsBirthday(fbtx) != null)) {
                            vuBirthday = containsBirthday(fbtx)
                            // Drop the birth date itself from the text
                            val birthdayText = SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(vuBirthday)
                            rest_of_text = (rest_of_text + fbtx.replace(birthdayText, "")).replace("Geburtsdatum:", "")
                        } else {
                            // The check is case-insensitive, but removing the label is
                            // case-sensitive. The end is set the same way newValidTo does it:
                            // first of the next month at 03:00:00.
                            if (fbtx.uppercase().contains("GÜLTIGKEITSZEITRAUM:"))
                            {
                                validFrom = parseDate(fbtx.replace("Gültigkeitszeitraum:", ""))
                                val calendar = Calendar.getInstance()
                                if (validFrom != null)
                                {
                                    calendar.time = validFrom
                                    calendar.add(Calendar.MONTH, 1)
                                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                                    calendar.set(Calendar.HOUR_OF_DAY, 3);
                                    calendar.set(Calendar.MINUTE, 0)
                                    calendar.set(Calendar.SECOND, 0)
                                    validTo = calendar.time
                                }
                            }
                            else if ((!fbtx.uppercase().contains(" BIS ") || (validTo == null)) && fbtx.length > 1) {
                                rest_of_text += fbtx + "\n"
                                rest_of_text = rest_of_text.replace("Fahrtberechtigt: ","")
                            }
                        }

                    }
                }
                print(fbtx)
            }
        }
        // After 3 skipped bytes come two dates, the second set to 23:59:59, then 10 skipped bytes
        // and a 2-digit count. Fields are then read with nextLine until the data ends, not up to
        // the count. These dates override any found in U_TLAY.
        if (bl != null) {
            val bl_parser = ParsingData(bl)
            bl_parser.skip(3)
            val vu_date_valid_from = bl_parser.nextDate()
            validFrom = vu_date_valid_from
            val vu_date_valid_until = bl_parser.nextDate(23, 59, 59)
            validTo = vu_date_valid_until
            bl_parser.skip(10)
            val num_embedded_data_sets = bl_parser.nextString(2).toInt()
            //Alle Felder abhandeln
            val embedded_data_parts = buildMap {
                while (!bl_parser.hasFinishedParsing) {
                    val embedded_data_part = bl_parser.nextLine() ?: break
                    put(embedded_data_part.first, embedded_data_part.second)
                }
            }
            //Nun immer Punktrichtig die Werte extrahieren
            rest_of_text = embedded_data_parts["S023"] ?: ""
            val region = embedded_data_parts["S001"]
            if (region!=null)
            {
                val regionCheck = region.uppercase()
                // A region starting with "DEUTSCHL" in any case sets the product id to "9999".
                if (regionCheck.startsWith("DEUTSCHL"))
                    productId = "9999"
            }
        }
        val success: Boolean
        // Success needs both some free text and a start date. On failure the name field gets every
        // text line plus "@", and the status is INVALID with the manual-check message.
        if (rest_of_text == "" || validFrom == null) {
            success = false
            rest_of_text = all_text + "@"
        } else {
            success = true
        }
        // Day-2 dates move back one day before the empty dates below are filled.
        validFrom = adjustDate(validFrom)
        validTo = adjustDate(validTo)

        // Missing dates become a fixed early date parsed in the default time zone, so
        // ParsedEntitlement always receives dates.
        if (validFrom == null) {
            validFrom = SimpleDateFormat("yyyy-MM-dd").parse("1900-01-01")
        }
        if (validTo == null) {
            validTo = SimpleDateFormat("yyyy-MM-dd").parse("1900-01-01")
        }
        return ETicketData(
            entitlement = ParsedEntitlement(
                productID = productId,
                validFrom = validFrom,
                validTo = validTo,
                passengerName = rest_of_text,
                ticketId = name,
                passengerBirthday = vuBirthday,
                medium = "BARCODE",
                barcodeType = "UIC 918.3",
                kvporgid = ricsCode,
                prodKeyOrgID = issuerKeyIdentifier,
                issuerName = keyLabel,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                null,
                null,
                ticketStatus = "7",
                entitlementValidityLevel = ValidityLevel.VALID
            ),
            status = if (success) TicketStatus() else TicketStatus(
                TicketStatusLevel.INVALID,
                "Unlesbares Format, bitte manuell prüfen"
            ),
            barcodeData = Base64.getEncoder().encodeToString(barcodeData)
        )
    }
}
/**
 * Returns the first day of the month after validFrom at 03:00:00 local time, keeping its
 * milliseconds. Day 15 at 10:20 becomes day 1 of the next month at 03:00. A null input makes
 * Calendar.setTime throw, and the catch returns null.
 */
fun newValidTo(validFrom: Date?):Date? {
    try
    {
        val calendar = Calendar.getInstance()
        calendar.time = validFrom
        calendar.add(Calendar.MONTH, 1)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 3);
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        return calendar.time
    } catch (_: Exception) {
        return null
    }

}
/**
 * Reads a 4-char field id, a 4-digit length and that many bytes of data as UTF-8. A non-numeric
 * length throws NumberFormatException.
 */
fun ParsingData.nextLine(): Pair<String, String> {
    val field_id: String = this.nextString(4)
    val field_length: Int = this.nextString(4).toInt()
    val field_data: String = this.nextString(field_length)
    return Pair(field_id, field_data)
}
/**
 * The 4-digit length includes the 12-byte header of id, version and length, so "0053" leaves 41
 * data bytes. A length below 12 makes the byte count negative.
 */
fun ParsingData.nextRecord(): Pair<String, Pair<Int, ByteArray>> {
    val section_id: String = this.nextString(6)
    val section_version: Int = this.nextString(2).toInt()
    val section_length: Int = this.nextString(4).toInt()
    val section_data: ByteArray = this.nextBytes(section_length - 12)

    return Pair(section_id, Pair(section_version, section_data))
}
/**
 * Returns the first dd.dd.dddd substring, or an empty string when there is none.
 */
fun extractGebDate(input: String): String {
    val regex = Pattern.compile("\\d{2}\\.\\d{2}\\.\\d{4}")
    val matcher = regex.matcher(input)
    return if (matcher.find()) matcher.group() else ""
}
fun contains49(string: String): Boolean {
    val pattern1 = "(?<!\\d)49[.,].*"
    val regex1 = Regex(pattern1)
    return regex1.containsMatchIn(string)
}
/**
 * Each "dd.MM.yyyy HH:mm" match is parsed. The first is set to hour 0 and later ones to hour 3,
 * keeping their minutes. "01.09.2023 08:15 … 30.09.2023 23:59" yields 00:15 and 03:59. Fewer than
 * two matches returns an empty list.
 */
fun containsValidity(string: String): MutableList<Date> {
    var validityDates = mutableListOf<Date>()
    val patternText = "\\b\\d{2}\\.\\d{2}\\.\\d{4}\\b \\d{2}:\\d{2}"
    val regex = Pattern.compile(patternText)
    val matcher = regex.matcher(string)

    while (matcher.find()) {
        val dateTimeString = matcher.group()
        val outputFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN)
        val dateTime = outputFormat.parse(dateTimeString)
        val calendar = Calendar.getInstance()
        if (dateTime != null) {
            calendar.time = dateTime
            calendar.set(Calendar.HOUR_OF_DAY, if (validityDates.isEmpty()) 0 else 3);
            validityDates.add(calendar.time)
        }
    }
    if (validityDates.size <= 1) {
        validityDates = mutableListOf()
    }
    return validityDates
}
/**
 * Takes only the first "date bis date" pair, where "bis" is lowercase and surrounded by
 * whitespace. It returns both dates or an empty list.
 */
fun containsValiditwithOutTime(string: String): MutableList<Date> {
    val regex = Regex("\\b(\\d{2}\\.\\d{2}\\.\\d{4})\\b\\s+bis\\s+\\b(\\d{2}\\.\\d{2}\\.\\d{4})\\b")
    val matchResult = regex.find(string)
    var fromDate: Date? = null
    var toDate: Date? = null
    var validityDates = mutableListOf<Date>()

    if (matchResult != null) {
        val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN)
        fromDate = dateFormat.parse(matchResult.groupValues[1])
        toDate = dateFormat.parse(matchResult.groupValues[2])
    }
    if (fromDate != null && toDate != null) {
        validityDates.add(fromDate)
        validityDates.add(toDate)
    }
    return validityDates
}
/**
 * Collects every yyyy-MM-dd date in text order, with no upper limit. Callers use the first two.
 */
fun containsValidityEnglish(string: String): MutableList<Date> {
    val regex = Regex("\\b(\\d{4}-\\d{2}-\\d{2})\\b")
    val matches = regex.findAll(string)
    val validityDates = mutableListOf<Date>()
    for (match in matches) {
        val dateString = match.value
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(dateString)
        if (date != null) {
            validityDates.add(date)
        }
    }
    return validityDates
}
/**
 * Returns the first dd.MM.yyyy date, or null. Parsing is lenient, so day 31 of month 02 rolls over
 * into March.
 */
fun containsStartDate(string: String): Date? {
    val regex = Regex("\\b\\d{2}\\.\\d{2}\\.\\d{4}\\b")
    val matchResult = regex.find(string)
    return matchResult?.value?.let {
        val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN)
        dateFormat.parse(it)
    }
}
/**
 * Only the first date in the text is examined. It is returned just when it lies before now minus
 * six calendar years; a qualifying later date is never considered.
 */
fun containsBirthday(string: String): Date? {
    val regex = Regex("\\b\\d{2}\\.\\d{2}\\.\\d{4}\\b")
    var dateString : Date? = null

    val matchResult = regex.find(string)
    val matchedDate = matchResult?.value
    var dateOfBirth: Date? = if (matchResult!=null && matchedDate!=null) {
         SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).parse(matchedDate)
    } else null

    val currentDate = Date()
    val sixYearsBefore = Calendar.getInstance().apply {
        time = currentDate
        add(Calendar.YEAR, -6)
    }.time

    if (dateOfBirth != null && dateOfBirth!!.before(sixYearsBefore)) {
        dateString = dateOfBirth
    }
    return dateString
}
/**
 * Applies the same first-date and six-year test as containsBirthday.
 */
fun containsBirthday2(string: String): Date? {
    val regex = Regex("\\b\\d{2}\\.\\d{2}\\.\\d{4}\\b")
    var dateString : Date? = null

    val matchResult = regex.find(string)
    val matchedDate = matchResult?.value
    var dateOfBirth: Date? = if (matchResult!=null && matchedDate!=null) {
        SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).parse(matchedDate)
    } else null

    val currentDate = Date()

    val sixYearsBefore = Calendar.getInstance().apply {
        time = currentDate
        add(Calendar.YEAR, -6)
    }.time

    if (dateOfBirth != null && dateOfBirth!!.before(sixYearsBefore)) {
        dateString = dateOfBirth
    }
    return dateString
}
/**
 * parse reads from the start and ignores trailing text, so "30.08.2023 Reisetag" still parses. A
 * ParseException returns null.
 */
fun parseDate(inputDate: String): Date? {
    try
    {
        return SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).parse(inputDate)
    } catch (_: Exception) {
        return null
    }
}
/**
 * Uses the default locale and accepts a date only if it is not in the future and is at least 6×365
 * days old, leap days not counted. An unparsable text returns null.
 */
fun parseBirthdate(inputDate: String): Date? {
    try {
        val parsedDate = SimpleDateFormat("yyyy-MM-dd").parse(inputDate)
        if (!parsedDate.after(Date()) && !Date(parsedDate.time + 6L * 365 * 24 * 3600 * 1000).after(Date())) {
            return parsedDate
        } else {
            return null
        }
    } catch (_: Exception) {
        return null
    }
}
/**
 * Only a day-of-month of 2 moves back one day, keeping the time, e.g. day 2 03:00 becomes day 1
 * 03:00. Other days come back unchanged, and null stays null.
 */
fun adjustDate(validDate: Date?): Date? {
    validDate?.let { date ->
        val calendar = Calendar.getInstance()
        calendar.time = date

        if (calendar.get(Calendar.DAY_OF_MONTH) == 2) {
            calendar.add(Calendar.DAY_OF_MONTH, -1)
        }
        return calendar.time
    } ?: return null
}
/**
 * Lengths are in bytes, not characters. A multi-byte character cut at the boundary decodes as a
 * replacement character.
 */
fun ParsingData.nextString(length: Int): String = String(this.nextBytes(length), Charset.forName("UTF-8"))
