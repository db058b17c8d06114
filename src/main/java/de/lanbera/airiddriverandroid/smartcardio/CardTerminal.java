package de.lanbera.airiddriverandroid.smartcardio;

/**
 * A card reader (shaped like javax.smartcardio.CardTerminal).
 */
public abstract class CardTerminal {

    protected CardTerminal() {
    }

    public abstract String getName();

    /**
     * @param protocol "T=0", "T=1", "T=CL" or "*" for any
     */
    public abstract Card connect(String protocol) throws CardException;

    public abstract boolean isCardPresent() throws CardException;

    /**
     * @param timeout milliseconds, 0 waits without limit
     * @return false if the timeout passed first
     */
    public abstract boolean waitForCardPresent(long timeout) throws CardException;

    public abstract boolean waitForCardAbsent(long timeout) throws CardException;
}
