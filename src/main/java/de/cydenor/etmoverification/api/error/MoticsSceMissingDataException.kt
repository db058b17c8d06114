/*
 * Exception for absent required data: random data, timestamp, certificate, authentication objects,
 * or an empty challenge array.
 */
package de.cydenor.etmoverification.api.error

class MoticsSceMissingDataException(override val message: String?) : MoticsVerficationException() {
  companion object {
    const val RANDOM_DATA_MISSING = "Required RandomData missing"
    const val TIME_STAMP_MISSING = "Required Timestamp missing"
    const val CERTIFICATE_MISSING = "Required certificate missing"
    const val AUTH_DATA_OBJECT_MISSING = "Required authentication data objects missing"
    const val CHALLENGES_ARRAY_EMPTY = "Array of valid challenges is empty"
  }
}
