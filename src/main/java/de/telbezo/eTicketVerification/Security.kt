/*
 * Re-registers the BouncyCastle provider under the name "BC".
 */
package de.telbezo.eTicketVerification

import java.security.Security
import org.bouncycastle.jce.provider.BouncyCastleProvider

fun initializeSecurityProvider() {
    // Removing first avoids a duplicate registration when this runs more than once.
    Security.removeProvider("BC")
    Security.addProvider(BouncyCastleProvider())
}
