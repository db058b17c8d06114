// Stand-in for com.kobaken0029.ed25519.Ed25519 (an Ed25519 library that no registry serves): only
// the Verify call the firmware updater makes, handing on to BouncyCastle's Ed25519.
package com.kobaken0029.ed25519;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.util.encoders.Base64;

public class Ed25519 {

    /**
     * @param signature Base64 of the 64-byte signature
     * @param message   the signed bytes
     * @param publicKey Base64 of the 32-byte public key
     * @return true only if the signature is valid; malformed input gives false
     */
    public static boolean Verify(String signature, byte[] message, String publicKey) {
        try {
            Ed25519Signer verifier = new Ed25519Signer();
            verifier.init(false, new Ed25519PublicKeyParameters(Base64.decode(publicKey), 0));
            verifier.update(message, 0, message.length);
            return verifier.verifySignature(Base64.decode(signature));
        } catch (RuntimeException e) {
            return false;
        }
    }
}
