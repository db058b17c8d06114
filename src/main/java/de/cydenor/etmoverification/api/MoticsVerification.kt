/*
 * Declares the verification operations: checking signed static entitlement data, checking an
 * authentication container either by its own timestamp or against accepted challenges, and
 * reporting the library version. MoticsVerificationFactory hands out implementations.
 */
package de.cydenor.etmoverification.api

import de.cydenor.etmoverification.api.error.MoticsAsn1VerificationException
import de.cydenor.etmoverification.api.error.MoticsSceInvalidDataException
import de.cydenor.etmoverification.api.error.MoticsSceMissingDataException
import de.cydenor.etmoverification.api.error.MoticsSequenceTagException
import java.io.IOException

interface MoticsVerification {
  fun verifySignatureStaticEntitlementData(signedStaticEntitlementData: ByteArray):
      EntitlementVerificationResult
  @Throws(
      MoticsAsn1VerificationException::class,
      MoticsSceInvalidDataException::class,
      MoticsSceMissingDataException::class,
      MoticsSequenceTagException::class,
      IOException::class)
  fun verifyAuthenticationDataByTimestamp(eticoreCopyProtectionContainer: ByteArray):
      TimestampVerificationResult
  @Throws(
      MoticsAsn1VerificationException::class,
      MoticsSceInvalidDataException::class,
      MoticsSceMissingDataException::class,
      MoticsSequenceTagException::class,
      IOException::class)
  fun verifyAuthenticationDataByChallenge(eticoreCopyProtectionContainer: ByteArray,
            validChallenges: Array<ByteArray>): ByteArray
  fun getLibraryVersion() : String
}
