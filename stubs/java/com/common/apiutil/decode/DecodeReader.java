// Stand-in for the Telpo T20/T10 device SDK (com.common.apiutil.decode): the validator's built-in barcode
// reader on its serial port. A run hands it the bytes of a code it read with DecodeReader.decoded(data);
// they go to the listener of each open reader, as the reader's port delivers them.
package com.common.apiutil.decode;

import android.content.Context;

import com.common.apiutil.CommonException;
import com.common.callback.IDecodeReaderListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DecodeReader {
    private static final List<DecodeReader> OPEN = new CopyOnWriteArrayList<>();

    private IDecodeReaderListener listener;

    public DecodeReader(Context context) {
    }

    /** Opens the reader's port at the given baud rate: 0 on success. */
    public int open(int baudRate) {
        if (baudRate <= 0) {
            return -1;
        }
        OPEN.add(this);
        return 0;
    }

    public void setDecodeReaderListener(IDecodeReaderListener listener) {
        this.listener = listener;
    }

    public void close() throws CommonException {
        OPEN.remove(this);
    }

    /** Input from the run: the reader decoded these bytes. */
    public static void decoded(byte[] data) {
        for (DecodeReader reader : OPEN) {
            if (reader.listener != null) {
                reader.listener.onReceiveData(data);
            }
        }
    }
}
