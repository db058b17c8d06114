package de.telbezo.eTicketVerification.sam.datatypes

/**
 * The SAM's id record as read from the SAM (SFI.SAMID1).
 */
class SamID(val data: ByteArray)
