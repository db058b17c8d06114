package de.lanbera.airiddriverandroid.ble;

import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * Curve25519 (X25519) helpers for the key exchange, handing on to BouncyCastle.
 */
public final class CryptoUtil {

    private CryptoUtil() {
    }

    /**
     * Turns 32 random bytes into a Curve25519 private scalar in place.
     */
    public static void clamp(byte[] secret) {
        secret[0] &= (byte) 248;
        secret[31] &= 127;
        secret[31] |= 64;
    }

    /**
     * result = scalar * point, each 32 bytes little-endian as in RFC 7748.
     */
    public static void scalarMult(byte[] result, byte[] scalar, byte[] point) {
        X25519.scalarMult(scalar, 0, point, 0, result, 0);
    }
}
