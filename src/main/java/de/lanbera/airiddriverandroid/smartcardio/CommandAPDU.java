package de.lanbera.airiddriverandroid.smartcardio;

/**
 * A command APDU (shaped like javax.smartcardio.CommandAPDU): CLA INS P1 P2, then optional Lc,
 * data and Le.
 */
public final class CommandAPDU {

    private final byte[] apdu;

    public CommandAPDU(byte[] apdu) {
        if (apdu.length < 4) {
            throw new IllegalArgumentException("apdu must be at least 4 bytes long");
        }
        this.apdu = apdu.clone();
    }

    public byte[] getBytes() {
        return apdu.clone();
    }
}
