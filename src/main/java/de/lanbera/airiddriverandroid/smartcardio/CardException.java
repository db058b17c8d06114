package de.lanbera.airiddriverandroid.smartcardio;

/**
 * A failure while talking to a card or reader (shaped like javax.smartcardio.CardException).
 */
public class CardException extends Exception {

    public CardException(String message) {
        super(message);
    }
}
