/*
 * Exception for invalid SCE data, with preset messages for a wrong challenge and for failed
 * certificate and signature checks.
 */
package de.cydenor.etmoverification.api.error

class MoticsSceInvalidDataException(override val message: String?) : MoticsVerficationException() {
  companion object {
    const val CHALLENGE_INCORRECT = "Challenge incorrect"
    /**
     * The private prefixes are folded into the public constants at compile time, so each message
     * constant is a complete string.
     */
    private const val CERT_PREFIX = "Certificate verification failed:"
    const val CERT_VERIFY_FAIL_SIGNATURE_INCORRECT = "$CERT_PREFIX Signature incorrect"
    const val CERT_VERIFY_FAIL_CERT_NOT_YET_VALID = "$CERT_PREFIX Certificate not yet valid"
    const val CERT_VERIFY_FAIL_CERT_EXPIRED = "$CERT_PREFIX Certificate expired"
    const val CERT_VERIFY_FAIL_KEY_NOT_FOUND = "$CERT_PREFIX Referenced key not found"
    const val CERT_VERIFY_FAIL_ALGO_NOT_SUPPORTED = "$CERT_PREFIX Algorithm not supported"
    /**
     * This prefix has the same wording as the static entitlement prefix, so the message text alone
     * does not show which exception type was thrown.
     */
    private const val SIG_PREFIX = "Signature verification failed:"
    const val SIGNATURE_VERIFY_FAIL_SIGNATURE_INCORRECT = "$SIG_PREFIX Signature incorrect"
    const val SIGNATURE_VERIFY_FAIL_ALGO_NOT_SUPPORTED = "$SIG_PREFIX Algorithm not supported"
    const val SIGNATURE_VERIFY_FAIL_CURVE_PARAM_NOT_SUPPORTED =
        "$SIG_PREFIX Curve parameters not supported"
  }
}
