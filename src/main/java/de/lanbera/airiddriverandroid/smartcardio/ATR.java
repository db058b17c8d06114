package de.lanbera.airiddriverandroid.smartcardio;

/**
 * The answer to reset of a card (shaped like javax.smartcardio.ATR).
 */
public final class ATR {

    private final byte[] atr;

    public ATR(byte[] atr) {
        this.atr = atr.clone();
    }

    public byte[] getBytes() {
        return atr.clone();
    }
}
