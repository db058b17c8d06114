/*
 * Works out how valid each parsed ticket entitlement is and fills in display data (issuer name,
 * product description, location names) from organisation lookups. setTicketIssuerAndVDVdata walks
 * the entitlements, stores a fresh validity level from getEntitlementValidity, which checks the
 * blacklist DAO, the ticket status and the current date, and then resolves names through OrgDao.
 * Organisation ids above 32768 are reduced by 32768 before lookup. getValidEntitlement reads the
 * stored levels, so it reflects the rechecked values only when called after
 * setTicketIssuerAndVDVdata.
 */
package de.telbezo.eTicketVerification.util

import de.telbezo.eTicketVerification.database.daos.BlacklistDao
import de.telbezo.eTicketVerification.database.daos.OrgDao
import de.telbezo.eTicketVerification.parse.datatypes.ETicketData
import de.telbezo.eTicketVerification.parse.datatypes.ParsedEntitlement
import de.telbezo.eTicketVerification.parse.datatypes.ValidityLevel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// return Pair of validity level and entitlement number
fun ETicketData.getValidEntitlement(): Pair<ValidityLevel, Int>{
    // Stays INVALID if entry 0 is not a ParsedEntitlement or the list is empty. For levels
    // [NOT_VALID_YET, VALID] the result is (VALID, 1); for [NOT_VALID_YET, NOT_VALID_ANYMORE] it
    // is (NOT_VALID_YET, 0).
    var firstValidityLevel = ValidityLevel.INVALID
    for (i in this.entitlements.indices){
        val entitlementValidityLevel = (this.entitlements[i] as? ParsedEntitlement)?.entitlementValidityLevel
            ?: continue
        if (i == 0){
            firstValidityLevel = entitlementValidityLevel
        }
        if (entitlementValidityLevel == ValidityLevel.VALID){
            return Pair(entitlementValidityLevel, i)
        }
    }
    return Pair(firstValidityLevel, 0)
}

fun ParsedEntitlement.getEntitlementValidity(blacklistDao: BlacklistDao): ValidityLevel {
    // Only entitlements already marked VALID are rechecked; any other level is returned unchanged.
    if (this.entitlementValidityLevel != ValidityLevel.VALID){
        return this.entitlementValidityLevel
    }
    val time = Calendar.getInstance()
        .apply { this.time = Date() }.time
    val productId = this.productID.toIntOrNull()
    val ticketStatus = this.ticketStatus.toIntOrNull()
    if(isTicketBlacklisted(this, blacklistDao)){
        return ValidityLevel.BLACKLISTED
    }
    // A ticket status of 19 is reported as BLACKLISTED, the same as a blacklist hit.
    if(ticketStatus != null && ticketStatus == 19){
        return ValidityLevel.BLACKLISTED
    }
    // The order of checks decides the result: a missing or future validFrom gives NOT_VALID_YET,
    // then an expired or missing validTo, then the product range, then the passenger name.
    if (this.validFrom != null && !time.before(this.validFrom)) {
        if (this.validTo == null || time.after(this.validTo)) {
            // A validTo of 01.01.1900 counts as no date at all, like null.
            return if (this.validTo == null || this.validTo == SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).parse("01.01.1900")) {
                ValidityLevel.NO_VALID_DATE_FOUND
            } else {
                ValidityLevel.NOT_VALID_ANYMORE
            }
        }
        // Only product ids 9990 to 9999 inclusive pass, so 9999 is accepted and 10000 gives
        // NO_GERMAN_TICKET.
        if (productId == null || productId < 9990 || productId > 9999) {
            return ValidityLevel.NO_GERMAN_TICKET
        }
        if (this.passengerName.isEmpty()) {
            return ValidityLevel.PASSENGERNAMEMISSING
        }
        return ValidityLevel.VALID
    } else {
        return ValidityLevel.NOT_VALID_YET
    }
}

private fun isTicketBlacklisted(entitlement: ParsedEntitlement, blacklistDao: BlacklistDao): Boolean {
    // Without two numeric ids no lookup is made and the ticket counts as not blacklisted.
    return if(entitlement.kvporgid.toLongOrNull() != null && entitlement.ticketId.toLongOrNull() != null){
        val blacklistEntry = blacklistDao.getEntitlementBlacklisted(entitlement.kvporgid.toInt(), entitlement.ticketId.toLong())
        blacklistEntry != null
    } else {
        false
    }
}

fun locationIdToName(locationId: Int, orgId: Int, orgDao: OrgDao): String {
    val orgName = orgDao.getLocationName(
        locationId = locationId,
        tariffId = orgDao.getTariffOfOrg(realOrgid(orgId))
    )
    // Builds, for example, "1234 Name", or just "1234" when no name is found for the tariff.
    return when (orgName) {
        null -> locationId.toString()
        else -> "$locationId $orgName"
    }
}

fun getProductName(productId: Int, orgId: String, orgDao: OrgDao): String {
    return orgDao.getProductName(productId, orgDao.getTariffOfOrg(realOrgid(orgId.toInt()))) ?: ""
}

fun realOrgid(orgId: Int): Int {
    // The comparison is strict: 32769 becomes 1, while 32768 is kept as it is.
    return when (orgId > 32768) {
        true -> orgId.minus(32768)
        false -> orgId
    }
}

fun ETicketData.setTicketIssuerAndVDVdata(blacklistDao: BlacklistDao, orgDao: OrgDao) {
    if (this.entitlements.size == 0)
        return
    for (entitlement in this.entitlements) {
        (entitlement as? ParsedEntitlement)?.also {
            // A NumberFormatException ends the work on this entitlement only, and any validity or
            // names already set on it are kept.
            try{
                it.entitlementValidityLevel = it.getEntitlementValidity(blacklistDao)
                if ((it.barcodeType.startsWith("VDV") || it.barcodeType.startsWith("HANDY"))
                    && it.kvporgid.toInt() > 0
                ) {
                    // Applies the same 32768 offset as realOrgid.
                    var orgName = orgDao.getOrgName(if(it.kvporgid.toInt() > 32768) it.kvporgid.toInt() - 32768 else it.kvporgid.toInt())?.replace("\"","")
                    // Falls back to the name of pvporgId when the kvporgid lookup gives nothing.
                    orgName = if (orgName.isNullOrEmpty()) {
                        orgDao.getOrgName(it.pvporgId.toInt())?.replace("\"","") ?: ""
                    } else {
                        orgName
                    }
                    it.issuerName = orgName

                    if (it.productID.isNotEmpty() && it.barcodeType.startsWith("VDV")) {
                        // Tries the tariff of pvporgId first, then that of prodKeyOrgID.
                        var productName = getProductName(it.productID.toInt(), it.pvporgId, orgDao)
                        if (productName.isBlank()) {
                            productName = getProductName(it.productID.toInt(), it.prodKeyOrgID, orgDao)
                        }
                        it.ticketDescription = productName
                    }

                    if (it.startOrtNr.isNotEmpty())
                        // Overwrites the raw location number with its display string.
                        it.startOrtNr = locationIdToName(it.startOrtNr.toInt(), it.pvporgId.toInt(), orgDao)
                    if (it.zielOrtNr.isNotEmpty())
                        it.zielOrtNr = locationIdToName(it.zielOrtNr.toInt(), it.pvporgId.toInt(), orgDao)
                }
            } catch (e:NumberFormatException) {
                // entitlements with non-numeric ids keep their remaining raw data
            }
        }
    }
}
