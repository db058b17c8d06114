/*
 * Decodes the x85 data of an entitlement into a ParsedEntitlement plus optional extra bytes. If
 * the first byte is 0x8A or above, the data is split into TLV entries keyed by tag, and the
 * entries for tags 0xD7, 0xDA, 0xDC and 0xDB are each read with their own ParsingData. Otherwise
 * the total length picks one of three fixed layouts: 87, 12 or 62 bytes. Both paths only fill the
 * local variables declared at the top of parseX85data, which start as empty or zero defaults.
 * Shared code then turns those values into labelled lines, joins them into a description and
 * builds the result.
 */
package de.telbezo.eTicketVerification.parse.vdv_ka

import de.telbezo.eTicketVerification.parse.ParsingData
import de.telbezo.eTicketVerification.parse.datatypes.ParsedEntitlement
import de.telbezo.eTicketVerification.parse.datatypes.ValidityLevel
import de.telbezo.eTicketVerification.parse.hasFinishedParsing
import de.telbezo.eTicketVerification.parse.nextBytes
import de.telbezo.eTicketVerification.parse.nextString
import de.telbezo.eTicketVerification.parse.nextTLVEntry
import de.telbezo.eTicketVerification.parse.nextUInt
import de.telbezo.eTicketVerification.parse.skip
import de.telbezo.eTicketVerification.parse.util.extractMVVZonesFromBytes
import de.telbezo.eTicketVerification.parse.util.nextBCDDate
import de.telbezo.eTicketVerification.util.JsonReplacements

import java.util.Date

/**
 * pvOrgId is only passed on to extractMVVZonesFromBytes. Any layout or record type not matched
 * below leaves its fields at their defaults rather than failing.
 */
fun parseX85data(x85data: ByteArray, pvOrgId: UInt): Pair<ParsedEntitlement, ByteArray?> {

    // ProduktId
    var produktId = ""
    // Filled only by client record type 41, and stays empty otherwise. It is both decoded into the
    // zone text and passed raw into the entitlement.
    var extraDataZonen = ByteArray(0);
    var gesamtpreisInCent = 0

    var customerName = ""
    var customerDateOfBirthAsDate: Date? = null

    var gesamtpreisString = ""
    var zeitraumgueltigkeit = 0
    var bezahlArt = 0
    var kundenTyp = 0
    var mitnahmeVerbund = 0
    var mitnahmeEVU = 0
    var verkehrsmittel = 0
    var klasse = 0

    var idMediumType = 0
    var ermaessigungAmIdMedium = ""
    // Set only on the TLV path, from tag 0xD6, and returned as the second element of the pair. It
    // stays null for the fixed layouts.
    var extraBytes: ByteArray? = null
    // Unsigned because station numbers are read as 3-byte UInts; they are turned into text with
    // Integer.toUnsignedString below.
    var vonHaltestelle = 0u
    var bisHaltestelle = 0u
    // Built up by the client record branches. The loops append "n," per value, and the trailing
    // comma is cut with substring afterwards.
    var zonenestring = ""
    // Extra text lines that only the 12- and 62-byte layouts add, placed at the end of the
    // description.
    var readabledetaillstring = ""
    // Data starting with a tag >= 0x8A is TLV encoded, otherwise one of the fixed-length layouts
    if ((x85data[0].toUByte()) >= 0x8au ) {
        // The loop stops when the reader is exhausted or nextTLVEntry returns null. If a tag
        // repeats, the later value overwrites the earlier one in the map.
        val pd = ParsingData(x85data)
        val x85Data: MutableMap<UInt, ByteArray> = mutableMapOf()
        while (!pd.hasFinishedParsing) {
            val (tag, value) = pd.nextTLVEntry() ?: break
            x85Data[tag] = value
        }

        val intermediateData = x85Data[0xDBu]
        val clientData = x85Data[0xDCu]
        val detaillData = x85Data[0xDAu]
        val idmedium = x85Data[0xD7u]

        // A tag that is missing yields null, and the matching let block is simply skipped.
        extraBytes = x85Data[0xD6u]
        idmedium?.let {
            var paidx = ParsingData(it)

            // One type byte followed by a string. The type is mapped to text later only when it is
            // greater than 0.
            idMediumType = paidx.nextUInt(1).toInt()
            ermaessigungAmIdMedium = paidx.nextString()
        }

        detaillData?.let {

            var paidx = ParsingData(it)

            // Layout read here: four 1-byte fields, 2 skipped bytes, two 1-byte fields, a 3-byte
            // price, 2 ignored bytes, 1 byte for zeitraumgueltigkeit and a 3-byte produktId.
            bezahlArt = paidx.nextUInt(1).toInt()
            kundenTyp = paidx.nextUInt(1).toInt()
            mitnahmeVerbund = paidx.nextUInt(1).toInt()
            mitnahmeEVU = paidx.nextUInt(1).toInt()
            paidx.skip(2)

            verkehrsmittel = paidx.nextUInt(1).toInt()
            klasse = paidx.nextUInt(1).toInt()

            gesamtpreisInCent = paidx.nextUInt(3).toInt()

            // The value is read only to move the cursor past these 2 bytes.
            paidx.nextUInt(2)

            zeitraumgueltigkeit = paidx.nextUInt(1).toInt()

            // The product id is stored as decimal text, so bytes 00 01 2C become "300".
            produktId = paidx.nextUInt(3).toUInt().toString()

        }

        clientData?.let {
            val paidx2 = ParsingData(it)
            // After the 1-byte record type and the 2-byte schlBegZeit, 3 bytes have been used.
            // Each branch below reads what follows according to its record type.
            val recordtype = paidx2.nextUInt(1)
            val schlBegZeit = paidx2.nextUInt(2)

            try {

                if (recordtype == 1u) {
                    var anfangshaltestelle = paidx2.nextUInt(3)
                    var endhaltestelle = paidx2.nextUInt(3)

                    // For type 1, 9 bytes come before the zone list (1+2+3+3), so the rest is read
                    // as 3-byte values. A 15-byte record gives (15-9)/3 = 2 zones.
                    for (i in 1..(paidx2.bytes.size-9)/3)
                    {
                        zonenestring += paidx2.nextUInt(3).toUInt().toString()+","
                    }
                    // With no zones the string is empty and substring(0, -1) throws. The
                    // surrounding catch then leaves zonenestring empty.
                    val zonen = zonenestring.substring(0, zonenestring.length - 1)
                    zonenestring = "Von:" + anfangshaltestelle.toString() + " Nach:" + endhaltestelle.toString() + "  über: " + zonen
                }

            } catch (e: Exception) {
            } //Streckenticket

            if (recordtype == 5u || recordtype == 21u) {
                // A 6-byte record holds exactly one 3-byte value after the header, which this
                // branch shows as "Netzweit".
                if (paidx2.bytes.size == 6)
                    zonenestring = "Netzweit"
                else {
                    var raunr = paidx2.nextUInt(3)
                    // Header plus raunr take 6 bytes, so a 12-byte record yields "RN:<raunr>
                    // Zonen: a,b".
                    for (i in 1..(paidx2.bytes.size-6)/3) {
                        zonenestring += paidx2.nextUInt(3).toUInt().toString()+","
                    }
                    val zonen = zonenestring.substring(0, zonenestring.length - 1)
                    zonenestring = "RN:" + raunr.toString() + " Zonen: " + zonen
                }

            }

            if (recordtype == 9u) {
                vonHaltestelle = paidx2.nextUInt(3)
                bisHaltestelle = paidx2.nextUInt(3)
            }

            // For 6 bytes, the single value after the 3-byte header is shown as a Raumnummer.
            // Longer records list every 3-byte value after the header as zones.
            if (recordtype == 13u) {
                if (paidx2.bytes.size == 6)
                    zonenestring = "Raumnummer: " + paidx2.nextUInt(3).toUInt().toString()
                else {
                    for (i in 1..(paidx2.bytes.size-3)/3) {
                        zonenestring += paidx2.nextUInt(3).toUInt().toString()+","
                    }
                    val zonen = zonenestring.substring(0, zonenestring.length - 1)
                    zonenestring = "Zonen: " + zonen
                }

            }
            try {
                if (recordtype == 17u) {
                    vonHaltestelle = paidx2.nextUInt(3)
                    var anfangshaltestelle = paidx2.nextUInt(3)
                    var endhaltestelle = paidx2.nextUInt(3)
                    // Four 3-byte reads after the 3-byte header leave (size-12)/3 zones, and the
                    // catch below again absorbs the empty-list substring failure.
                    for (i in 1..(paidx2.bytes.size-12)/3) {
                        zonenestring += paidx2.nextUInt(3).toUInt().toString()+","
                    }
                    val zonen = zonenestring.substring(0, zonenestring.length - 1)
                    // The start-station prefix is added only when vonHaltestelle is nonzero. It is
                    // joined to "Von:" without a separator.
                    var readabeldetailsstart = if (vonHaltestelle > 0u)
                        "Von Starthaltestelle " + vonHaltestelle
                    else
                        ""
                    zonenestring = readabeldetailsstart + "Von:" + anfangshaltestelle.toString() + " Nach:" + endhaltestelle.toString() + "  über: " + zonen
                }
            } catch (e: Exception) {

            }

            if (recordtype == 41u) {
                vonHaltestelle = paidx2.nextUInt(3)
                if(paidx2.bytes.size>6)
                    // Everything after the 3-byte station goes into extraDataZonen. A 10-byte
                    // record copies 4 bytes.
                    extraDataZonen = paidx2.nextBytes(paidx2.bytes.size-6)
            }

            // Only a 5-byte type 49 record counts: 3 header bytes plus a 2-byte station.
            if (recordtype == 49u && paidx2.bytes.size == 5) {
                vonHaltestelle = paidx2.nextUInt(2)
            }

        }

        intermediateData?.let {

            val paidx2 = ParsingData(it)
            // Layout: 1 byte, then a 4-byte birth date field, then the name string.
            val reisendenID = paidx2.nextUInt(1)
            val geburtsdatumGesetzt = paidx2.nextUInt(4)
            // Four zero bytes mean no birth date is set. Otherwise the reader steps back so
            // nextBCDDate starts at the same bytes.
            if (geburtsdatumGesetzt != 0u) {
                paidx2.skip(-4)
                customerDateOfBirthAsDate = paidx2.nextBCDDate()
            }
            // The name is read after the date bytes in both cases, because a zero date has already
            // moved the cursor past its 4 bytes.
            customerName = paidx2.nextString()
        }
    }
    else {

        if (x85data.size == 87) {
            val paidx2 = ParsingData(x85data)
            bezahlArt = paidx2.nextUInt(1).toInt()
            kundenTyp = paidx2.nextUInt(1).toInt()
            // The fixed 40-byte name field is trimmed, so padding spaces are dropped.
            customerName = paidx2.nextString(40).trim()
            var pi = paidx2.nextUInt(1)
            customerDateOfBirthAsDate = paidx2.nextBCDDate()
            mitnahmeVerbund = paidx2.nextUInt(1).toInt()
            mitnahmeEVU = paidx2.nextUInt(1).toInt()
            var ri = paidx2.nextUInt(1)
            var vd = paidx2.nextUInt(1)
            verkehrsmittel = paidx2.nextUInt(1).toInt()
            klasse = paidx2.nextUInt(1).toInt()
            var kineticcode = paidx2.nextBytes(6)
            var hashofklient = paidx2.nextBytes(6)
            var hashregdaten = paidx2.nextBytes(6)
            var station = paidx2.nextBytes(6)
            gesamtpreisInCent = paidx2.nextUInt(2).toInt()
            var checksumme = paidx2.nextUInt(2)
        }


        // The zero-date check and the step back work as in the TLV block. The 12 bytes are 4
        // single bytes, 4 date bytes and 4 single bytes.
        if (x85data.size == 12) {
            val paidx2 = ParsingData(x85data)
            bezahlArt = paidx2.nextUInt(1).toInt()
            var ri = paidx2.nextUInt(1)
            var vd = paidx2.nextUInt(1)
            kundenTyp = paidx2.nextUInt(1).toInt()
            val geburtsdatumGesetzt = paidx2.nextUInt(4)
            if (geburtsdatumGesetzt != 0u) {
                paidx2.skip(-4)
                customerDateOfBirthAsDate = paidx2.nextBCDDate()
            }
            mitnahmeVerbund = paidx2.nextUInt(1).toInt()
            mitnahmeEVU = paidx2.nextUInt(1).toInt()

            verkehrsmittel = paidx2.nextUInt(1).toInt()
            klasse = paidx2.nextUInt(1).toInt()
            // The 12-byte layout adds only a fixed "AFB" line to the description.
            readabledetaillstring +="AFB"+"\n"
        }

        // 62 bytes: two 1-byte fields, five 6-byte blocks, three 2-byte values, then six car/seat
        // pairs (2+1 bytes), with two 3-byte groups placed after the fifth and sixth pairs.
        if (x85data.size == 62) {
            val sitzplatz_info = ParsingData(x85data)
            verkehrsmittel = sitzplatz_info.nextUInt(1).toInt()
            klasse = sitzplatz_info.nextUInt(1).toInt()
            val kineticcode = sitzplatz_info.nextBytes(6)
            val hashOfClient = sitzplatz_info.nextBytes(6)
            val hashregdaten = sitzplatz_info.nextBytes(6)
            val station = sitzplatz_info.nextBytes(6)
            val atrcode2 = sitzplatz_info.nextBytes(6)
            val checksumme = sitzplatz_info.nextUInt(2)
            // This local val shadows the outer gesamtpreisInCent. The price therefore shows only
            // in the seat text, and gesamtpreisString stays empty for this layout.
            val gesamtpreisInCent = sitzplatz_info.nextUInt(2).toInt()
            val kineticzusatzcode = sitzplatz_info.nextUInt(2)

            val autonummer1 = sitzplatz_info.nextUInt(2).toInt()
            val platznummer1 = sitzplatz_info.nextUInt(1).toInt()
            val autonummer2 = sitzplatz_info.nextUInt(2).toInt()
            val platznummer2 = sitzplatz_info.nextUInt(1).toInt()
            val autonummer3 = sitzplatz_info.nextUInt(2).toInt()
            val platznummer3 = sitzplatz_info.nextUInt(1).toInt()
            val autonummer4 = sitzplatz_info.nextUInt(2).toInt()
            val platznummer4 = sitzplatz_info.nextUInt(1).toInt()
            val autonummer5 = sitzplatz_info.nextUInt(2).toInt()
            val platznummer5 = sitzplatz_info.nextUInt(1).toInt()
            val platzzusatzinfo = sitzplatz_info.nextUInt(2).toInt()
            val dunno = sitzplatz_info.nextUInt(1).toInt()
            val autonummer6 = sitzplatz_info.nextUInt(2).toInt()
            val platznummer6 = sitzplatz_info.nextUInt(1).toInt()
            val platzzusatzinfo2 = sitzplatz_info.nextUInt(2).toInt()
            val dunno2 = sitzplatz_info.nextUInt(1).toInt()


            // Each seat line appears only when both car and seat number are above 0. A pair such
            // as 12/0 is dropped.
            val preis = if(gesamtpreisInCent>0) "Preis: "+gesamtpreisInCent+"\n" else ""
            val wagennummer1 = if(autonummer1>0&&platznummer1>0) "Von Wagen1 "+autonummer1+" Von Platz1 "+platznummer1+"\n" else ""
            val wagennummer2 = if(autonummer2>0&&platznummer2>0) "Bis Wagen1 "+autonummer2+" Bis Platz1 "+platznummer2+"\n" else ""
            val wagennummer3 = if(autonummer3>0&&platznummer3>0) "Wagen2 "+autonummer3+" Platz2 "+platznummer3+"\n" else ""
            val wagennummer4 = if(autonummer4>0&&platznummer4>0) "Bis Wagen2 "+autonummer4+" Bis Platz2 "+platznummer4+"\n" else ""
            val wagennummer5 = if(autonummer5>0&&platznummer5>0) "Wagen3 "+autonummer5+" Platz3 "+platznummer5+"\n" else ""
            val wagennummer6 = if(autonummer6>0&&platznummer6>0) "Wagen4 "+autonummer6+" Platz4 "+platznummer6+"\n" else ""

            // Lines for car/seat pairs 1 to 6 are appended in order, while the 2-byte and 1-byte
            // values between pairs are left out.
            readabledetaillstring += "Platzreservierung\n"+preis+wagennummer1+wagennummer2+wagennummer3+wagennummer4+wagennummer5+wagennummer6

            print("Sitzplatzreservierung-Structure")
        }
    }


    // '#' characters in the name become spaces.
    var name = customerName.replace('#', ' ')

    gesamtpreisString = when {
        gesamtpreisInCent.toUInt() > 0u -> {
            // For example, 1250 cents becomes "12.50 €\n". The decimal separator follows the
            // default locale of String.format.
            String.format( "%.2f €\n", gesamtpreisInCent.toUInt().toDouble() / 100.0)
        }
        else -> {
            ""
        }
    }

    var vt5 = zeitraumgueltigkeit.toString()
    // The round trip through Int keeps large values intact, so 3000000000u prints as "3000000000"
    // and not as a negative number.
    var von = Integer.toUnsignedString(vonHaltestelle.toInt())
    var bis = Integer.toUnsignedString(bisHaltestelle.toInt())
    // When extraDataZonen is empty, the result depends on extractMVVZonesFromBytes; it is inserted
    // into the description as is.
    val mvvzones = extractMVVZonesFromBytes(extraDataZonen,pvOrgId)


    val mitfahrerlero = when{
        mitnahmeEVU>0->"Mitnahme: "+mitnahmeEVU.toString()+"\n"
        else->""
    }

    val klasseStr = when{
        klasse>0->"Klasse: "+klasse.toString()+"\n"
        else->""
    }

    val verkehsmittelStr = when{
        verkehrsmittel>0->"Verkehrsmittel: "+verkehrsmittel.toString()+" "+JsonReplacements.replaceJson("Verkehrsmittel",verkehrsmittel)+"\n"
        else->""
    }

    val mitfahrerlergo = when{
        mitnahmeVerbund>0->"Mitnahme: "+mitnahmeVerbund.toString()+" \n"
        else->""
    }

    val bezahlArtStr = when{
        bezahlArt>0->"Bezahlart: "+bezahlArt.toString()+" "+JsonReplacements.replaceJson("BezahlArt", bezahlArt)+"\n"
        else->""
    }

    var dateOfBirth: Date? = customerDateOfBirthAsDate
    // Each part ends with "\n" or is empty, so a field that is missing or 0 leaves no blank line
    // in the description.
    val freeText = if(zonenestring != "") zonenestring + "\n" else ""
    val description =
            freeText+
            mvvzones+
            klasseStr+
            verkehsmittelStr+
            mitfahrerlero+
            mitfahrerlergo+
            bezahlArtStr+
            (if(kundenTyp>0) "Fahrgasttyp: "+kundenTyp.toString()+" "+JsonReplacements.replaceJson("KundenTyp",kundenTyp)+"\n" else "")+
            (if(idMediumType>0) "Identifikationsmedium: "+JsonReplacements.replaceJson("IdentifikationsMedium",idMediumType)+" "+ermaessigungAmIdMedium+"\n" else "")+
            readabledetaillstring

    // The validity level is always VALID here. Any other level has to be set by the code that uses
    // this result.
    val parsed = ParsedEntitlement(
        produktId,
        null, null, name, "",
        dateOfBirth, "", "", "", "", "",
        gesamtpreisString, vt5, von, bis, "",description, "", extraDataZonen,null,"", ValidityLevel.VALID)

    // The second element is tag 0xD6's value, or null when the tag is absent or a fixed layout was
    // parsed.
    return Pair(parsed, extraBytes)
}
