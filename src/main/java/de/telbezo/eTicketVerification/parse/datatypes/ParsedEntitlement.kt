/*
 * Holds the decoded fields of one ticket entitlement as an Entitlement, with nullable dates and an
 * optional raw byte array. Equality and hashing are written by hand so the byte array is compared
 * by content, not by reference. hashCode combines exactly the fields that equals compares, so
 * equal objects always hash alike.
 */
package de.telbezo.eTicketVerification.parse.datatypes

import java.util.Date

/**
 * issuerName, startOrtNr, zielOrtNr, ticketDescription and additionalInfo are var but take part in
 * equals and hashCode, so changing them after construction changes the hash.
 */
data class ParsedEntitlement(
    val productID: String,
    val validFrom: Date?,
    val validTo: Date?,
    val passengerName: String,
    val ticketId: String,
    val passengerBirthday: Date?,
    val medium: String,
    val barcodeType: String,
    val kvporgid: String,
    val prodKeyOrgID: String,
    var issuerName: String,
    val ticketPrice: String,
    val priceGrade: String,
    var startOrtNr: String,
    var zielOrtNr: String,
    var ticketDescription: String,
    var additionalInfo: String,
    val pvporgId: String,
    val bitleiste: ByteArray?,
    val issuingDate: Date?,
    val ticketStatus: String,
    var entitlementValidityLevel: ValidityLevel,
) : Entitlement {

    // issuingDate, ticketStatus and entitlementValidityLevel are not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Null and objects of any other class are never equal to this one.
        if (javaClass != other?.javaClass) return false

        // The class check above guarantees this cast succeeds.
        other as ParsedEntitlement

        if (productID != other.productID) return false
        if (validFrom != other.validFrom) return false
        if (validTo != other.validTo) return false
        if (passengerName != other.passengerName) return false
        if (ticketId != other.ticketId) return false
        if (passengerBirthday != other.passengerBirthday) return false
        if (medium != other.medium) return false
        if (barcodeType != other.barcodeType) return false
        if (kvporgid != other.kvporgid) return false
        if (prodKeyOrgID != other.prodKeyOrgID) return false
        if (issuerName != other.issuerName) return false
        if (ticketPrice != other.ticketPrice) return false
        if (priceGrade != other.priceGrade) return false
        if (startOrtNr != other.startOrtNr) return false
        if (zielOrtNr != other.zielOrtNr) return false
        if (ticketDescription != other.ticketDescription) return false
        if (additionalInfo != other.additionalInfo) return false
        if (pvporgId != other.pvporgId) return false
        // Two null arrays count as equal, and one null array never equals a non-null one.
        // Otherwise the arrays are compared byte by byte, so two distinct arrays with the same
        // bytes are equal.
        if (bitleiste != null) {
            if (other.bitleiste == null) return false
            if (!bitleiste.contentEquals(other.bitleiste)) return false
        } else if (other.bitleiste != null) return false

        return true
    }

    override fun hashCode(): Int {
        // Fields are folded with multiplier 31 in the same order as equals, and null dates add 0.
        // Int overflow simply wraps.
        var result = productID.hashCode()
        result = 31 * result + (validFrom?.hashCode() ?: 0)
        result = 31 * result + (validTo?.hashCode() ?: 0)
        result = 31 * result + passengerName.hashCode()
        result = 31 * result + ticketId.hashCode()
        result = 31 * result + (passengerBirthday?.hashCode() ?: 0)
        result = 31 * result + medium.hashCode()
        result = 31 * result + barcodeType.hashCode()
        result = 31 * result + kvporgid.hashCode()
        result = 31 * result + prodKeyOrgID.hashCode()
        result = 31 * result + issuerName.hashCode()
        result = 31 * result + ticketPrice.hashCode()
        result = 31 * result + priceGrade.hashCode()
        result = 31 * result + startOrtNr.hashCode()
        result = 31 * result + zielOrtNr.hashCode()
        result = 31 * result + ticketDescription.hashCode()
        result = 31 * result + additionalInfo.hashCode()
        result = 31 * result + pvporgId.hashCode()
        // contentHashCode matches the contentEquals check, so arrays with equal bytes give equal
        // hashes.
        result = 31 * result + (bitleiste?.contentHashCode() ?: 0)
        return result
    }
}
