/*
 * A sealed marker interface, so its implementations, such as VDVValidationRequirement, must sit in
 * this same package and module.
 */
package de.telbezo.eTicketVerification.parse.datatypes

sealed interface ValidationRequirement
