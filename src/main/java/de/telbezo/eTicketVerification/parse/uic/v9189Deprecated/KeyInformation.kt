/*
 * Holds the Base64 public key text and signature algorithm name of one key entry.
 */
package de.telbezo.eTicketVerification.parse.uic.v9189Deprecated

class KeyInformation (
    val publicKey: String,
    val algorithm: String
)
