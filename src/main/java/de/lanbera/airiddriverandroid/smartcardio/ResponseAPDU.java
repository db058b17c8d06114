package de.lanbera.airiddriverandroid.smartcardio;

/**
 * A response APDU (shaped like javax.smartcardio.ResponseAPDU): data, then SW1 SW2.
 */
public final class ResponseAPDU {

    private final byte[] apdu;

    public ResponseAPDU(byte[] apdu) {
        if (apdu.length < 2) {
            throw new IllegalArgumentException("apdu must be at least 2 bytes long");
        }
        this.apdu = apdu.clone();
    }

    public byte[] getBytes() {
        return apdu.clone();
    }
}
