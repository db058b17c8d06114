/*
 * Holds entitlement bytes and an optional eov string. Equality and hashing use the array's content
 * rather than the array reference.
 */
package de.cydenor.etmoverification.api

data class EntitlementVerificationResult(val entitlementData: ByteArray, val eov: String? = null) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as EntitlementVerificationResult

    if (!entitlementData.contentEquals(other.entitlementData)) return false
    if (eov != other.eov) return false

    return true
  }

  override fun hashCode(): Int {
    // A null eov adds 0, so equal instances still produce equal hashes.
    val result = entitlementData.contentHashCode() * 31
    return result + (eov?.hashCode() ?: 0)
  }
}
