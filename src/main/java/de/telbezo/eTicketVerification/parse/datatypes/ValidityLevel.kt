/*
 * Enumerates the result states a Validity can carry, from VALID through several rejection and
 * error cases. Each entry is only a name and carries no data or behaviour.
 */
package de.telbezo.eTicketVerification.parse.datatypes

enum class ValidityLevel {
    @Suppress("ktlint:standard:enum-entry-name-case")
    VALID,

    @Suppress("ktlint:standard:enum-entry-name-case")
    INVALID,

    @Suppress("ktlint:standard:enum-entry-name-case")
    NO_GERMAN_TICKET,

    @Suppress("ktlint:standard:enum-entry-name-case")
    NOT_VALID_YET,

    @Suppress("ktlint:standard:enum-entry-name-case")
    NOT_VALID_ANYMORE,

    @Suppress("ktlint:standard:enum-entry-name-case")
    NO_VALID_DATE_FOUND,

    @Suppress("ktlint:standard:enum-entry-name-case")
    BLACKLISTED,

    @Suppress("ktlint:standard:enum-entry-name-case")
    BLACKLISTED_APPLICATION,

    @Suppress("ktlint:standard:enum-entry-name-case")
    TEST_TICKET,

    @Suppress("ktlint:standard:enum-entry-name-case")
    DOUBLE_SCAN,

    @Suppress("ktlint:standard:enum-entry-name-case")
    BARCODE_INVALID,

    @Suppress("ktlint:standard:enum-entry-name-case")
    ERROR,

    @Suppress("ktlint:standard:enum-entry-name-case")
    CHIPCARDATBARCODESCANNER,

    @Suppress("ktlint:standard:enum-entry-name-case")
    MOTICSERROR,

    @Suppress("ktlint:standard:enum-entry-name-case")
    PASSENGERNAMEMISSING,
}
