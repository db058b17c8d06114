/*
 * Declares what a card connection offers: its ATR and protocol, the basic and extra logical
 * channels, exclusive access, reader control commands and disconnecting. Subclasses supply all of
 * the behaviour.
 */
package de.lanbera.airiddriverandroid.smartcardio;

/**
 * A connection to a card in a {@link CardTerminal} (shaped like javax.smartcardio.Card).
 */
public abstract class Card {

    protected Card() {
    }

    public abstract ATR getATR();

    public abstract String getProtocol();

    public abstract CardChannel getBasicChannel();

    public abstract CardChannel openLogicalChannel() throws CardException;

    public abstract void beginExclusive() throws CardException;

    public abstract void endExclusive() throws CardException;

    public abstract byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException;

    public abstract void disconnect(boolean reset) throws CardException;
}
