package de.lanbera.airiddriverandroid.scan;

import android.bluetooth.BluetoothDevice;

/**Interface for Bluetooth device searches*/
public interface ScanCallback2 {
    /**onDeviceFound2 is called on every device found.*/
    void onDeviceFound2(BluetoothDevice device, Integer rssi, byte[] scanRecord, long signalReceivedBluetoothTimestamp);

    /**Gets called, if either Scan was started or stopped*/
    void onScanStateChanged(boolean scanning);

    /**Gets called, if an error occurs within scanning.*/
    void onScanFailed(int errorCode);
}
