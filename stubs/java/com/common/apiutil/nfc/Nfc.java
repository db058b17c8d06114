// Stand-in for the Telpo T20/T10 device SDK (com.common.apiutil.nfc): the validator's contactless reader.
// A run puts a card into its field with Nfc.presentCard(atr, card), where card answers each command APDU,
// and takes it away with Nfc.removeCard(). The reader is one device for all instances: close() on any of
// them ends a pending activate().
package com.common.apiutil.nfc;

import android.content.Context;

import com.common.apiutil.CommonException;

import java.util.Arrays;
import java.util.function.Function;

public class Nfc {
    private static final Object LOCK = new Object();
    private static byte[] atr;
    private static Function<byte[], byte[]> card;
    private static boolean open;

    public Nfc(Context context) {
    }

    public void open() {
        synchronized (LOCK) {
            open = true;
        }
    }

    public void close() {
        synchronized (LOCK) {
            open = false;
            LOCK.notifyAll();
        }
    }

    /**
     * Waits up to timeout ms (without a limit when negative) for a card in the field and gives its ATR,
     * or null when none came or the reader was closed meanwhile.
     */
    public byte[] activate(int timeout) throws CommonException {
        synchronized (LOCK) {
            if (!open) {
                throw new CommonException("reader not open");
            }
            long end = System.currentTimeMillis() + timeout;
            try {
                while (card == null && open) {
                    long wait = timeout < 0 ? 0 : end - System.currentTimeMillis();
                    if (timeout >= 0 && wait <= 0) {
                        break;
                    }
                    LOCK.wait(wait);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
            return card != null && open ? atr.clone() : null;
        }
    }

    /** Sends the first length bytes of apdu to the card in the field and gives its answer. */
    public byte[] transmit(byte[] apdu, int length) throws CommonException {
        Function<byte[], byte[]> current;
        synchronized (LOCK) {
            if (!open || card == null) {
                throw new CommonException("no card in the field");
            }
            current = card;
        }
        byte[] answer = current.apply(Arrays.copyOf(apdu, length));
        if (answer == null) {
            throw new CommonException("card did not answer");
        }
        return answer;
    }

    /** Input from the run: a card enters the field. */
    public static void presentCard(byte[] cardAtr, Function<byte[], byte[]> cardAnswers) {
        synchronized (LOCK) {
            atr = cardAtr.clone();
            card = cardAnswers;
            LOCK.notifyAll();
        }
    }

    /** Input from the run: the card leaves the field. */
    public static void removeCard() {
        synchronized (LOCK) {
            card = null;
            atr = null;
        }
    }
}
