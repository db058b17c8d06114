/*
 * Static byte helpers: joining two arrays, draining a ByteBuffer's remaining bytes, and copying a
 * slice; the private constructor blocks instantiation.
 */
package de.lanbera.airiddriverandroid.utility;

import java.nio.ByteBuffer;

public class ByteBufferUtils {
    private ByteBufferUtils() {
    }

    /**
     * For example, concat({1,2},{3}) gives {1,2,3}.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        final int firstLength = first.length;
        final int secondLength = second.length;
        final byte[] result = new byte[firstLength + secondLength];
        System.arraycopy(first, 0, result, 0, firstLength);
        System.arraycopy(second, 0, result, firstLength, secondLength);
        return result;
    }

    /**
     * Advances the buffer's position to its limit; an empty remainder yields a zero-length array.
     */
    public static byte[] getBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        if (buffer.remaining() > 0) {
            buffer.get(bytes);
        }
        return bytes;
    }

    /**
     * Throws IndexOutOfBoundsException when startOffset + length exceeds the array's length.
     */
    public static byte[] subArray(byte[] array, int startOffset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(array, startOffset, result, 0, length);
        return result;
    }
}
