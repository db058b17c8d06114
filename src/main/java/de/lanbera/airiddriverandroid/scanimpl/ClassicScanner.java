/*
 * Reports bonded LE devices whose names start with one of the listed prefixes, with no radio scan.
 * Each device is passed on with no RSSI or scan record and a timestamp of 0. Both overrides are
 * synchronized on this scanner.
 */
package de.lanbera.airiddriverandroid.scanimpl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import de.lanbera.airiddriverandroid.scan.ScanCallback2;

import java.util.Set;

final class ClassicScanner extends AirIdCardTerminalScanner {
    ClassicScanner(Context context, ScanCallback2 listener) {
        super(context, listener);
    }

    @Override
    synchronized void setScanning(boolean state) {
        listener.onScanStateChanged(state);
    }

    @Override
    synchronized boolean startScan() {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        for (BluetoothDevice device : pairedDevices) {
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE && device.getName() != null
                    && (device.getName().startsWith("AirID")
                    || device.getName().startsWith("AID2")
                    || device.getName().startsWith("A2XX")
                    || device.getName().startsWith("A2MX")
                    || device.getName().startsWith("AID2M")
                    || device.getName().startsWith("AID3")
                    || device.getName().startsWith("A3XX")
                    || device.getName().startsWith("A3MX")
                    || device.getName().startsWith("AID3M")
            )
            ) {
                listener.onDeviceFound2(device, null, null, 0L);
            }
        }
        // Reporting "stopped" here can start a chained scanner's timed scan on this thread.
        // Returning false then keeps stopWithDelay from waiting, since the listing is already
        // complete.
        setScanning(false);
        return false;
    }
}
