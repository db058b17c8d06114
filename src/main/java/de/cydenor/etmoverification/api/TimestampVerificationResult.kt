/*
 * Pairs an sceId byte array with a time difference in seconds. It compares and hashes sceId by
 * content, so equal bytes give equal results.
 */
package de.cydenor.etmoverification.api

data class TimestampVerificationResult(val sceId: ByteArray, val timeDifferenceInSeconds: Int) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as TimestampVerificationResult

    if (!sceId.contentEquals(other.sceId)) return false

    return timeDifferenceInSeconds == other.timeDifferenceInSeconds
  }

  override fun hashCode(): Int {
    return sceId.contentHashCode() * 31 + timeDifferenceInSeconds.hashCode()
  }
}
