/*
 * Serializable holder pairing one Replace entry with a list of Textmap entries.
 */
package de.telbezo.eTicketVerification.util

import kotlinx.serialization.Serializable

@Serializable
data class MyJson(
    val replace: Replace,
    val textmap: List<Textmap>
)
