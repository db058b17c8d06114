package de.telbezo.eTicketVerification.sam

/**
 * The files of the KA SAM, each read with READ RECORD: 00 B2, the record number, P2 (the short file
 * identifier with 4 in its low bits, as SamHandler's names give it, e.g. sfi0x14 for SAMID1), Le 00.
 */
enum class SFI(private val p2: String) {
    SAMID1("14"),
    TRANSAKTIONSCOUNTER4("24"),
    SAMBETREIBERID2("34"),
    KEYINFO6("64"),
    CERTAUTH7("74"),
    CERTSIG8("84"),
    ACTIVATESTATE10("A4"),
    KEYINFOEXTENPV12("C4");

    /** The APDU as hex that reads the record (two hex digits, "01" for the first) of this file. */
    fun getAdpu(record: String = "01"): String = "00B2$record${p2}00"
}
