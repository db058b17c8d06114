/*
 * Exception for static entitlement signature checks, where every preset message starts with the
 * same prefix.
 */
package de.cydenor.etmoverification.api.error

class MoticsStaticEntitlementException(override val message: String?) :
  MoticsVerficationException() {
  companion object {
    private const val PREFIX = "Signature verification failed:"
    const val STE_DATA_EMPTY = "$PREFIX Static Entitlement Data is empty"
    const val STE_DATA_FORMAT = "$PREFIX Unknown Static Entitlement Data Format"
    /**
     * Ends like CERT_VERIFY_FAIL_KEY_NOT_FOUND but uses a different prefix, so comparing whole
     * strings keeps the two apart.
     */
    const val SUB_CA_NOT_FOUND = "$PREFIX Referenced key not found"
    const val SAM_SIGNATURE = "$PREFIX SAM Signature incorrect"
    const val SAM_VERIFICATION = "$PREFIX SAM Certificate incorrect"
    const val ENTITLEMENT_DATA_INCORRECT = "$PREFIX Entitlement Data incorrect"
  }
}
