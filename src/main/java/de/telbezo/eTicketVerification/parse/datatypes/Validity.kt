/*
 * Wraps one ValidityLevel in a data class; leaving the argument out gives VALID.
 */
package de.telbezo.eTicketVerification.parse.datatypes

data class Validity(val level: ValidityLevel = ValidityLevel.VALID)
