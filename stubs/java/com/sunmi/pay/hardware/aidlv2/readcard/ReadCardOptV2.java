// Stand-in for the Sunmi PaySDK (com.sunmi.pay.hardware.aidlv2.readcard): the payment service's card
// reader. No SAM is in any slot unless a run inserts one with ReadCardOptV2.insertCard(slot, card), where
// card answers each command APDU; removeCard(slot) takes it out.
package com.sunmi.pay.hardware.aidlv2.readcard;

import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class ReadCardOptV2 {
    /** What getCardExistStatus gives for a slot that holds a card. */
    public static final int CARD_PRESENT = 2;
    public static final int NO_CARD = 1;

    private static final Map<Integer, Function<byte[], byte[]>> CARDS = new ConcurrentHashMap<>();

    public int getCardExistStatus(int cardType) {
        return CARDS.containsKey(cardType) ? CARD_PRESENT : NO_CARD;
    }

    /** Sends apdu to the card in the slot and copies its answer into out: the answer's length, or -1. */
    public int transmitApdu(int cardType, byte[] apdu, byte[] out) throws RemoteException {
        Function<byte[], byte[]> card = CARDS.get(cardType);
        byte[] answer = card == null ? null : card.apply(apdu.clone());
        if (answer == null || answer.length > out.length) {
            return -1;
        }
        System.arraycopy(answer, 0, out, 0, answer.length);
        return answer.length;
    }

    /** Input from the run: a card goes into the slot. */
    public static void insertCard(int cardType, Function<byte[], byte[]> card) {
        CARDS.put(cardType, card);
    }

    /** Input from the run: the slot is emptied. */
    public static void removeCard(int cardType) {
        CARDS.remove(cardType);
    }
}
