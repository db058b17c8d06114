/*
 * A ValidationRequirement that carries a required kvpOrgID and an optional pVOrgID, which is null
 * by default.
 */
package de.telbezo.eTicketVerification.parse.datatypes

class UICValidationRequirement(val kvpOrgID : UInt, val pVOrgID : UInt? = null) : ValidationRequirement
