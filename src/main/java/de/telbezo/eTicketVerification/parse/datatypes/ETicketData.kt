/*
 * Carries one parsed ticket result: the granted entitlements together with status, raw barcode
 * text and application id.
 */
package de.telbezo.eTicketVerification.parse.datatypes

data class ETicketData(val entitlements: List<Entitlement>, var status: TicketStatus = TicketStatus(), var barcodeData: String = "", var applicationId: String = "") {
    /**
     * Each secondary constructor wraps one entitlement in a single-element list, and any omitted
     * field keeps the primary constructor's default.
     */
    constructor(entitlement: Entitlement): this(listOf(entitlement))
    constructor(entitlement: Entitlement, status: TicketStatus): this(listOf(entitlement), status)
    constructor(entitlement: Entitlement, status: TicketStatus, barcodeData: String) : this(
        listOf(entitlement),
        status,
        barcodeData
    )
    constructor(entitlement: Entitlement, status: TicketStatus, barcodeData: String, applicationId: String) : this(
        listOf(entitlement),
        status,
        barcodeData,
        applicationId
    )
}
