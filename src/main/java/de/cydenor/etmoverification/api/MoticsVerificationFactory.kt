/*
 * Each call returns a new SceVerificationProcessor for the chosen environment, with PROD as the
 * default.
 */
package de.cydenor.etmoverification.api

import unnamed.SceVerificationProcessor

object MoticsVerificationFactory {
  private const val TAG = "MoticsVerificationFactory"

  fun getMoticsVerification(environment: MoticsVerificationEnvironment = MoticsVerificationEnvironment.PROD): MoticsVerification {
    return SceVerificationProcessor(environment)
  }
}
