/*
 * Serializable pair of a type string and a name string, nested in MyJson.
 */
package de.telbezo.eTicketVerification.util

import kotlinx.serialization.Serializable

@Serializable
data class Replace(
    val type: String,
    val name: String
)
