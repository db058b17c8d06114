/*
 * Enumerates device command codes and builds Request2 objects whose buffer starts with the
 * command's code byte, followed by the payload. Callers use isEncrypted to tell which commands are
 * sent without encryption.
 */
package de.lanbera.airiddriverandroid.ble;

public enum Command implements CommandCode {
    GetDeviceDescriptor(0x01),
    SCard(0x02),
    ExchangeKey(0x03),
    SetMobDeviceName(0x04),
    GetBatteryLevel(0x05),
    SetKey(0x07),
    GetSettings(0x08),
    SetSetting(0x09),
    SetLocalTime(0x0A),
    GetWorkingTimeRanges(0x0B),
    SetWorkingTimeRanges(0x0C),
    DeviceState(0x0D),
    GetBondedDevices(0x0E),
    RemoveBondedDeviceByIndex(0x0F),
    ExchangeSessionKey(0xa0),
    GetRandomBytes(0xf0),
    GetMaxBufferSize(0x10),
    GetBatteryState(0x11),
    WriteExternalFlash(0x14),
    ReadExternalFlash(0x15),
    GotoBootloaderMode(0x16),
    EncryptionMarker(0xff);
    private final byte code;

    Command(int code) {
        // Codes above 0x7F wrap to negative bytes, so 0xa0, 0xf0 and 0xff are stored as -96, -16
        // and -1.
        this.code = (byte) code;
    }

    @Override
    public Request2 buildRequest(byte... data) {
        return new Request2(this, data);
    }

    public byte getCode() {
        return code;
    }

    /**
     * Appends the arrays in order after the code byte, so buildRequest(new byte[]{1}, new
     * byte[]{2,3}) yields code,1,2,3.
     */
    public Request2 buildRequest(byte[]... data) {
        return new Request2(this).append(data);

    }

    // Key exchange commands are sent unencrypted
    public boolean isEncrypted() {
        switch (this) {
            case ExchangeKey:
            case ExchangeSessionKey:
                return false;
            default:
                return true;
        }
    }
}
