/*
 * Maps control request kinds to one-byte codes; six of the eight entries are deprecated, leaving
 * SaveEncryptionKey and PostDisconnection.
 */
package de.lanbera.airiddriverandroid.ble;

public enum ControlRequest {
    @Deprecated
    RepeatCardStatus(0x01),
    @Deprecated
    StopMobDeviceSearching(0x02),
    @Deprecated
    RepeatEncryptionStatus(0x03),
    @Deprecated
    ForceBootMode(0x04),
    @Deprecated
    SetSetting(0x05),
    @Deprecated
    RepeatUsbCableStatus(0x06),
    SaveEncryptionKey(0x07),
    PostDisconnection(0x08);

    private final byte code;

    ControlRequest(int code) {
        // The narrowing cast keeps only the low byte.
        this.code = (byte) code;
    }

    public byte getCode() { return code; }
}
