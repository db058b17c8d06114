package de.telbezo.eTicketVerification.activity

/**
 * The callback type that MainActivity names as SupporterManager's type argument.
 */
interface NFCCallback
