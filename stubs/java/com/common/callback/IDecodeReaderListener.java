// Stand-in for the Telpo T20/T10 device SDK (com.common.callback): receives the bytes that the
// built-in barcode reader decoded.
package com.common.callback;

public interface IDecodeReaderListener {
    void onReceiveData(byte[] data);
}
