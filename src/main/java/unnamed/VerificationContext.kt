/*
 * Pairs a verification environment with CryptoHelper and SamExtractor instances read from their
 * Holder objects when the context is constructed.
 */
package unnamed

import de.cydenor.etmoverification.api.MoticsVerificationEnvironment

class VerificationContext(val environment: MoticsVerificationEnvironment) {
    val cryptoHelper: CryptoHelper?
    val samExtractor: SamExtractor

    init {
        this.cryptoHelper = CryptoHelper.Holder.instance
        samExtractor = SamExtractor.Holder.instance
    }

}
