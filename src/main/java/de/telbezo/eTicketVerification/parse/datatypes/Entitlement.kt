/*
 * Marker type for anything a ticket grants; it declares no members.
 */
package de.telbezo.eTicketVerification.parse.datatypes

interface Entitlement
