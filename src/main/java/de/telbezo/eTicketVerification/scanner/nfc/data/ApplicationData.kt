package de.telbezo.eTicketVerification.scanner.nfc.data

import java.util.Date

/**
 * The application data of a VDV-KA card, as parseApplicationData reads it from the answer to SELECT.
 * The unsigned types keep values in range: UShort is 0..65535 and each UByte is 0..255.
 */
class ApplicationData(
    val sequenceNumber: UShort
    , val keyDerivationData: ByteArray
    , val priorityList: List<UByte>
    , val appInstanzNr: ByteArray
    , val appKVPOrgid: UShort
    , val appStatus: Int
    , val appVersion: Byte
    , val appValidityStart: Date
    , val appValidityEnd: Date) { }
