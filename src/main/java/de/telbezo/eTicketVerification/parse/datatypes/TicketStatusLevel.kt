/*
 * Lists the levels a TicketStatus can hold; VALID is its default.
 */
package de.telbezo.eTicketVerification.parse.datatypes

enum class TicketStatusLevel {
    VALID,
    INVALID,
    BLACKLISTED_APPLICATION,
    TEST_TICKET,
    DOUBLE_SCAN,
    ERROR,
    CHIPCARDATBARCODESCANNER,
    MOTICSERROR
}
