/*
 * Decodes notification code bytes into enum values; any byte not listed falls back to Undefined,
 * which carries no code.
 */
package de.lanbera.airiddriverandroid.ble;

public enum Notification {
    Undefined(null),

    CardStatus(0x01),
    MobFinder(0x02),
    EncryptionSwitched(0x03),
    BatteryAlert(0x04),
    SettingChanged(0x05),
    UsbCableStatus(0x06),
    BatteryLevelChanged(0x07);

    private final Byte code;

    Notification(Integer code) {
        this.code = code != null ? code.byteValue() : null;
    }

    public static Notification fromCode(byte code) {
        for (Notification value : values()) {
            // The null check skips Undefined, so unboxing never meets a null.
            if (value.code != null && value.code == code)
                return value;
        }
        return Undefined;
    }

    public byte getCode() {
        // Undefined reports (byte) 0xFFFF, which is -1.
        return code != null ? code : (byte) (0xFFFF);
    }
}
