package de.lanbera.airiddriverandroid.smartcardio;

import java.nio.ByteBuffer;

/**
 * A logical channel to a card, over which APDUs are exchanged (shaped like
 * javax.smartcardio.CardChannel).
 */
public abstract class CardChannel {

    protected CardChannel() {
    }

    public abstract Card getCard();

    public abstract int getChannelNumber();

    public abstract ResponseAPDU transmit(CommandAPDU command) throws CardException;

    public abstract int transmit(ByteBuffer command, ByteBuffer response) throws CardException;

    public abstract void close() throws CardException;
}
