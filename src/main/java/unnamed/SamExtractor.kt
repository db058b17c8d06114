/*
 * Handles a SAM certificate byte array: validateFormat checks its first and last bytes against
 * fixed marker values, and extractSignature returns its trailing bytes; both report problems as
 * MoticsStaticEntitlementException.
 */
package unnamed

import de.cydenor.etmoverification.api.error.MoticsStaticEntitlementException

object SamExtractor {
    object Holder {
        val instance = SamExtractor
    }

    // Get signature from SAM Certificate
    @Throws(MoticsStaticEntitlementException::class)
    fun extractSignature(
        data: ByteArray,
    ): ByteArray {
        try {
            // 160 / 8 is 20, so the last 20 bytes are returned; an array shorter than that is
            // returned whole rather than failing.
            return data.takeLast(160 / 8).toByteArray()
        } catch (e: Exception) {
            Logger.err("SamExtractor", e.message ?: e.toString())
            throw MoticsStaticEntitlementException("Signature verification failed: SAM Certificate incorrect")
        }
    }

    @Throws(MoticsStaticEntitlementException::class)
    fun validateFormat(data: ByteArray) {
        if (data.first() != 0x6A.toByte()) {
            throw MoticsStaticEntitlementException("Signature verification failed: SAM Certificate incorrect")
        }
        if (data.last() != 0xBC.toByte()) {
            throw MoticsStaticEntitlementException("Signature verification failed: SAM Certificate incorrect")
        }
    }
}
