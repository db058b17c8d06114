/*
 * Exception whose one preset message reports a wrong main sequence tag.
 */
package de.cydenor.etmoverification.api.error

class MoticsSequenceTagException(override val message: String?) : MoticsVerficationException() {
  companion object {
    const val INCORRECT_MAIN_SEQUENCE_TAG = "Incorrect main sequence tag"
  }
}
