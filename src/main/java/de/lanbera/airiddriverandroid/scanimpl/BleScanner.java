/*
 * Runs a Bluetooth LE scan through the Nordic scanner compat library and forwards each result to
 * the listener. Results are limited to devices advertising RpcConnection.SERVICE_UUID. Each device
 * is reported with its RSSI, raw scan record bytes (null when absent) and timestamp.
 */
package de.lanbera.airiddriverandroid.scanimpl;

import android.content.Context;
import android.os.ParcelUuid;

import de.lanbera.airiddriverandroid.ble.RpcConnection;
import de.lanbera.airiddriverandroid.scan.ScanCallback2;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class BleScanner extends AirIdCardTerminalScanner {
    private final List<ScanFilter> filters = new ArrayList<>();
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Each batch is delivered on a new thread, so the scanner callback does not wait for
            // the listener. Two batches may then be delivered at the same time.
            new Thread(() -> {
                for (ScanResult r : results) {
                    listener.onDeviceFound2(r.getDevice(), r.getRssi(), r.getScanRecord() != null ? r.getScanRecord().getBytes() : null, r.getTimestampNanos());
                }
            }).start();
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            listener.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult r) {
            super.onScanResult(callbackType, r);
            listener.onDeviceFound2(r.getDevice(), r.getRssi(), r.getScanRecord() != null ? r.getScanRecord().getBytes() : null, r.getTimestampNanos());
        }
    };
    private final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
    /**
     * Low-latency mode uses the most radio time to find devices quickly.
     */
    private final ScanSettings settings = new ScanSettings.Builder()
            .setLegacy(false)
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0) // report each result immediately
            .setUseHardwareBatchingIfSupported(false) // no batching on the Bluetooth chip
            .build();

    protected BleScanner(Context context, ScanCallback2 listener) {
        super(context, listener);
        this.filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(RpcConnection.SERVICE_UUID)).build());
    }

    @Override
    void setScanning(boolean state) {
        // The scan is stopped for either state, and the state is only passed on to the listener.
        this.scanner.stopScan(this.callback);
        this.listener.onScanStateChanged(state);
    }

    @Override
    boolean startScan() {
        // A failure to start, e.g. with Bluetooth off, returns false, so stopWithDelay skips its
        // wait.
        try {
            this.scanner.startScan(this.filters, this.settings, this.callback);
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }
}
