package de.telbezo.eTicketVerification.scanner.nfc.data

import java.util.Date

/**
 * The constructor is private, so only code inside this class can create instances. The unsigned
 * types keep values in range: UShort is 0..65535 and each UByte is 0..255.
 */
class ApplicationData private constructor(
    val sequenceNumber: UShort
    , val keyDerivationData: ByteArray
    , val priorityList: List<UByte>
    , val appInstanzNr: ByteArray
    , val appKVPOrgid: UShort
    , val appStatus: Int
    , val appVersion: Byte
    , val appValidityStart: Date
    , val appValidityEnd: Date) { }
