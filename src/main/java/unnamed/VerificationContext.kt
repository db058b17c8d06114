package unnamed

import de.cydenor.etmoverification.api.MoticsVerificationEnvironment

class VerificationContext(val environment: MoticsVerificationEnvironment) {
    val state: CryptoHelper?
    val keyHolder: SignatureParser

    init {
        this.state = CryptoHelper.instance

        // Runs holder.init() before SignatureParser.instance is read.
        SignatureParser.holder.init()
        keyHolder = SignatureParser.instance
    }

}
