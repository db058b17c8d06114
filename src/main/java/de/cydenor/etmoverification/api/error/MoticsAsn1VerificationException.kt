/*
 * Verification failure whose one preset message reports an unknown data format.
 */
package de.cydenor.etmoverification.api.error

class MoticsAsn1VerificationException(override val message: String?) : MoticsVerficationException() {
  companion object {
    const val UNKNOWN_DATA_FORMAT = "Unknown Data Format"
  }
}
