/*
 * Callback through which a successful decode result reaches the scanning screen.
 */
package com.norviren.aztec.scanner;

public interface DecodingListener {
    void onSuccessfulDecode(DecodeResult decodeResult);
}
