package de.lanbera.airiddriverandroid.ble;

import java.util.UUID;

enum CharacteristicId {
    Prepare(0x01),
    Input(0x02),
    Process2(0x03),
    Output2(0x04),
    Repeat(0x05),
    Receive(0x06),
    Transmit(0x07),
    Notification(0x08),
    Indication(0x09),
    Transmit2(0x0a);

    private final short shortId;


    CharacteristicId(int shortId) {
        this.shortId = (short) shortId;
    }

    // Expands the short id into a full UUID on the Bluetooth base UUID
    public UUID toUuid() {
        // %08X pads the short to eight hex digits, for example Transmit2 gives
        // 0000000A-0000-1000-8000-00805F9B34FB.
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", shortId));
    }
}
