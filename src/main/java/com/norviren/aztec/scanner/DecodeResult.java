package com.norviren.aztec.scanner;

/**
 * One decoded code: data holds its bytes as read, which the activity returns as RESULT_DATA.
 */
public final class DecodeResult {
    public final byte[] data;

    public DecodeResult(byte[] data) {
        this.data = data;
    }
}
