/*
 * Translates the status byte of a device reply into an enum value; Success is 0x00, and codes with
 * no entry map to Undefined.
 */
package de.lanbera.airiddriverandroid.ble;

public enum ResponseStatus {
    Undefined(null),
    Success(0x00),

    NoMethodSpecified(0x01),
    UnknownMethod(0x02),
    MethodFailure(0x03),
    DecryptFailure(0x04),
    EncryptFailure(0x05),
    KeyNotSet(0x06),
    IncorrectEncryptionFormat(0x07),
    EncryptedMethodNotSpecified(0x08);


    private final Byte code;

    ResponseStatus(Integer code) {
        this.code = code != null ? code.byteValue() : null;
    }

    public static ResponseStatus fromCode(byte value) {
        for (ResponseStatus responseStatus : values()) {
            // Undefined has a null code and is skipped, so it is returned only as the fallback
            // below.
            if (responseStatus.code != null && responseStatus.code == value)
                return responseStatus;
        }
        return Undefined;
    }
}
