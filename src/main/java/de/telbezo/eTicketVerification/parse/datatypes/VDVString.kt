package de.telbezo.eTicketVerification.parse.datatypes

/**
 * Wraps the text of a VDV string.
 */
@JvmInline
value class VDVString(val text: String)
