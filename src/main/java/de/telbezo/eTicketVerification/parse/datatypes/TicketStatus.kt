/*
 * Pairs a status level, VALID by default, with optional reason texts.
 */
package de.telbezo.eTicketVerification.parse.datatypes

data class TicketStatus(
    var ticketstatus: TicketStatusLevel = TicketStatusLevel.VALID,
    val reason: String? = null,
    val loggedReason: String? = null
)
