package unnamed

import de.cydenor.etmoverification.api.MoticsVerificationEnvironment

class VerificationContext(val environment: MoticsVerificationEnvironment) {
    val state: CryptoHelper?
    val keyHolder: SamExtractor

    init {
        this.state = CryptoHelper.Holder.instance
        keyHolder = SamExtractor.Holder.instance
    }

}
