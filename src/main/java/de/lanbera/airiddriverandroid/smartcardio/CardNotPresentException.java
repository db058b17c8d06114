package de.lanbera.airiddriverandroid.smartcardio;

/**
 * Thrown when an operation needs a card and none is in the reader (shaped like
 * javax.smartcardio.CardNotPresentException).
 */
public class CardNotPresentException extends CardException {

    public CardNotPresentException(String message) {
        super(message);
    }
}
