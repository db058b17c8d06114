package de.lanbera.airiddriverandroid.smartcardio;

import java.util.List;

/**
 * The card readers that a {@link TerminalFactory} offers (shaped like
 * javax.smartcardio.CardTerminals).
 */
public abstract class CardTerminals {

    public enum State {
        ALL,
        CARD_PRESENT,
        CARD_ABSENT,
        CARD_INSERTION,
        CARD_REMOVAL
    }

    protected CardTerminals() {
    }

    public abstract List<CardTerminal> list(State state) throws CardException;

    public abstract boolean waitForChange(long timeout) throws CardException;
}
