/*
 * Maps the card status byte from the device to a constant, and logs and returns Unknown for any
 * unmatched byte. Only KnownIn counts as present: parse(0x06) gives KnownIn, while parse(0x02)
 * gives UnknownIn, for which isPresent is false.
 */
package de.lanbera.airiddriverandroid;

import de.lanbera.airiddriverandroid.logger.LogUtil;

public enum CardStatus {
    Unknown(null), Out(0x01), UnknownIn(0x02), KnownIn(0x06);

    private static final String TAG = CardStatus.class.getSimpleName();

    private final Byte value;

    CardStatus(Integer value) {
        this.value = (value != null) ? value.byteValue() : null;
    }

    public static CardStatus parse(byte value) {
        for (CardStatus status : CardStatus.values()) {
            if (status.value != null && status.value == value) {
                return status;
            }
        }

        LogUtil.L.error(TAG,"parse","N/A", "N/A","unknown value: " + value);
        return Unknown;
    }

    public boolean isPresent() {
        return this == KnownIn;
    }
}
