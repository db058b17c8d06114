package de.lanbera.airiddriverandroid.smartcardio;

import android.content.Context;

import de.lanbera.airiddriverandroid.AirIdCardTerminalFactory;
import de.lanbera.airiddriverandroid.provider.AirIdProvider;

/**
 * Entry point to the card readers (shaped like javax.smartcardio.TerminalFactory).
 */
public final class TerminalFactory {

    private final TerminalFactorySpi spi;

    private TerminalFactory(TerminalFactorySpi spi) {
        this.spi = spi;
    }

    /**
     * Each call creates a new factory with its own set of AirID terminals.
     */
    public static TerminalFactory getInstanceAirId(Context context) {
        return new TerminalFactory(new AirIdCardTerminalFactory(new AirIdProvider(context)));
    }

    public CardTerminals terminals() {
        return spi.getCardTerminals();
    }
}
