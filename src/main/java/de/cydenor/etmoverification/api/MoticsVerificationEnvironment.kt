/*
 * Selects which environment a verification processor is built for.
 */
package de.cydenor.etmoverification.api

enum class MoticsVerificationEnvironment {
  PROD, TEST
}
