/*
 * Serializable pair holding a text string under its lookup key.
 */
package de.telbezo.eTicketVerification.util

import kotlinx.serialization.Serializable

@Serializable
data class Textmap(
    val key: String,
    val text: String
)
