/*
 * Loads the native barcode library when the class is first initialised and exposes a native
 * detect-and-decode call over a pixel buffer.
 */
package com.norviren.aztec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class AztecBarcode {
    static {
        System.loadLibrary("norviren_barcode_native");
    }

    public native byte[] detectAndDecode(ByteBuffer buffer, int width, int height, boolean useReflines, boolean secondFlag);

    /**
     * Null or empty input gives an empty string.
     */
    public static String bytesToString(byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return "";
    }
}
