/*
 * Maps a 16-bit card type code to a constant carrying a display label. toString returns that label
 * instead of the constant's name, while name() still gives the identifier. parse compares each
 * non-null code numerically, so parse((short) 0x0000) gives Unsupported, and an unmatched code is
 * logged and yields Unknown.
 */
package de.lanbera.airiddriverandroid;

import de.lanbera.airiddriverandroid.logger.LogUtil;

@Deprecated
public enum CardType {
    Unknown(null, "Unknown"),
    Unsupported(0x00, "Unsupported"),
    CardOS_M3_0(0x0001, "S. CardOS M3.0"),
    CardOS_M4_0(0x0002, "S. CardOS M4.0"),
    CardOS_M4_01(0x0003, "S. CardOS M4.01"),
    CardOS_M4_01A(0x0004, "S. CardOS M4.01A"),
    CardOS_M4_2(0x0005, "S. CardOS M4.2"),
    CardOS_M4_2B(0x0006, "S. CardOS M4.2B"),
    CardOS_M4_2C(0x0007, "S. CardOS M4.2C"),
    CardOS_M4_3(0x0008, "S. CardOS M4.3"),
    CardOS_M4_3B(0x0009, "S. CardOS M4.3B"),
    CardOS_M4_4(0x000A, "S. CardOS M4.4"),
    Sparkasse(0x000B, "Sparkasse"),
    Cyberflex_64K(0x000C, "A. Cyberflex 64K"),
    Starcos_3_0(0x000D, "Starcos 3.0"),
    Starcos_3_2(0x000E, "Starcos 3.2");

    /**
     * Log entries from parse carry the tag CardStatus, the same tag that CardStatus's own logs
     * use.
     */
    private static final String TAG = "CardStatus";

    private final Short value;
    private final String name;

    CardType(Integer value, String name) {
        this.value = (value != null) ? value.shortValue() : null;
        this.name = name;
    }

    public static CardType parse(short value) {
        for (CardType type : CardType.values()) {
            if (type.value != null && type.value == value) {
                return type;
            }
        }

        LogUtil.L.error(TAG,"parse","N/A", "N/A","unknown value: " + value);
        return Unknown;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
