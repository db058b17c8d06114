/*
 * Holds three unsigned identifiers as one ValidationRequirement case, with no behaviour of its
 * own.
 */
package de.telbezo.eTicketVerification.parse.datatypes

class VDVValidationRequirement(
    val samId: UInt,
    val kvpOrgID: UInt,
    val pVOrgID: UInt,
): ValidationRequirement
