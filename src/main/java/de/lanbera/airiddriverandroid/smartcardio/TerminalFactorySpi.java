package de.lanbera.airiddriverandroid.smartcardio;

/**
 * The implementation behind a {@link TerminalFactory} (shaped like
 * javax.smartcardio.TerminalFactorySpi).
 */
public abstract class TerminalFactorySpi {

    protected TerminalFactorySpi() {
    }

    protected abstract CardTerminals getCardTerminals();
}
