/*
 * Accumulates an outgoing command as bytes: the constructor writes the code, then the payload, and
 * later append calls extend the same buffer. getBytes returns the code followed by every block in
 * call order.
 */
package de.lanbera.airiddriverandroid.ble;

import de.lanbera.airiddriverandroid.logger.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Request2 {
    private final static String TAG = "d";

    public final Command command;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public Request2(
            Command command,
            byte... data) {
        this.command = command;
        // The code must be written before the data so it leads the buffer.
        append(command.getCode());
        append(data);
    }

    public Request2 append(
            byte... data) {
        try {
            this.buffer.write(data);
        } catch (IOException e) {
            // On failure the error is only logged and the request is returned unchanged.
            LogUtil.L.error(TAG, "RPCInputData:append", "N/A", "N/A", "IOException",e);
        }
        return this;
    }

    byte[] getBytes() {
        return buffer.toByteArray();
    }

    public Request2 append(
            byte[]... data) {
        for (byte[] block : data) {
            append(block);
        }
        return this;
    }

    public boolean isEncrypted() {
        return command.isEncrypted();
    }
}
