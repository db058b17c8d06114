package de.telbezo.eTicketVerification.scanner.nfc

/**
 * Get the calculated final content for the representation of a ids
 */
fun appId2String(appKVPOrgId: UInt, appInstanzID: UInt): String {
    val appKVPOrgIdString = appKVPOrgId.toString()

    // the instanz id is padded to 10 digits for the checksum
    val appInstanzIDString = appInstanzID.toString().padStart(10, '0')

    // For example, org ID 123 and instance ID 45 give "1230000000045".
    val checkSumPartWithoutLastDigit = appKVPOrgIdString + appInstanzIDString

    val checksum = checkSumPartWithoutLastDigit.calculateLuhnChecksum()

    val appKVPOrgIdFormatted = formatNumberWithDots(appKVPOrgId)
    val appInstanzIDFormatted = formatNumberWithDots(appInstanzID)

    return "$appKVPOrgIdFormatted-$appInstanzIDFormatted-$checksum"

}

/**
 * calculate the LuhnChecksum for a string
 */
private fun String.calculateLuhnChecksum(): Int {
    var checksum = 0
    var double = true

    // Doubling starts at the rightmost digit because the check digit is not yet appended. A
    // doubled 7 gives 14, minus 9, which is 5.
    toCharArray().map { it.toString().toInt() }.reversed().forEach {
        var digit = it

        if (double) {
            digit *= 2
            if (digit > 9) {
                digit -= 9
            }
        }

        checksum += digit
        double = !double
    }

    checksum %= 10
    val remainder = 10 - checksum

    // The result is always 0..9. A sum divisible by 10 gives 0, not 10.
    return if (remainder == 10) 0 else remainder
}

fun formatNumberWithDots(number: UInt): String {
    // For example, 1234567 gives "1.234.567" and 123 stays "123".
    return number.toString().reversed().chunked(3).joinToString(".").reversed()
}
