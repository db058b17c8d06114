/*
 * Base class for Bluetooth scanners that report found devices to a ScanCallback2 listener. Mode
 * chooses between a Bluetooth LE scan (Discovery, also named Scan and Auto) and a listing of
 * bonded devices (Bounded). create can chain scanners: a later one sends its events to a listener
 * built by the earlier one. In that chain, "scanning stopped" from the later scanner starts the
 * earlier scanner's timed scan. stopWithDelay and cancelDelay share the waiting flag and this
 * object's monitor.
 */
package de.lanbera.airiddriverandroid.scanimpl;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_ADMIN;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import de.lanbera.airiddriverandroid.logger.LogUtil;
import de.lanbera.airiddriverandroid.logging.ContextLogger;
import de.lanbera.airiddriverandroid.scan.ScanCallback2;

public abstract class AirIdCardTerminalScanner {
    public enum Mode {
        Discovery,
        Bounded,
        ;
        /**
         * These are aliases of the same constant, so switches treat Scan and Auto exactly as
         * Discovery.
         */
        public static final Mode Scan = Discovery;
        public static final Mode Auto = Scan;
        public String[] requiredPermissions(Context c) {
            switch (this) {
                case Bounded:
                case Discovery:
                    // Both modes need the same list. It uses coarse location when the app targets
                    // below Android P (API 28) and fine location otherwise.
                    return new String[] {
                            c.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.P ?
                                    ACCESS_COARSE_LOCATION :
                                    ACCESS_FINE_LOCATION,
                            BLUETOOTH,
                            BLUETOOTH_ADMIN,
                    };
                default:
                    throw new RuntimeException("Undefined Mode");
            }
        }
        public boolean requiresLocation(Context c) {
            switch (this) {
                case Bounded:
                    return false;
                case Discovery:
                    // A Discovery scan needs location enabled only when the app targets Android M
                    // (API 23) or later.
                    return c.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M;
                default:
                    throw new RuntimeException("Undefined Mode");
            }
        }
    }
    private boolean waiting = false;

    protected final ScanCallback2 listener;

    protected AirIdCardTerminalScanner(Context context, ScanCallback2 listener) {
        this.listener = listener;
        // Logging is set up only while LogUtil.isLogEnabled is false. In debug builds it also
        // connects a ContextLogger to LogUtil.IP on port 50007.
        if (!LogUtil.isLogEnabled) {
            LogUtil.enableDebug(context);
            if (LogUtil.DEBUG) {
                // send debug output to the remote log host
                if (LogUtil.L instanceof ContextLogger) {
                    ((ContextLogger) LogUtil.L).connect(LogUtil.IP, 50007, true);
                }
                LogUtil.L.logMark("ViewerActivity startup");
            }
        }
    }

    public static AirIdCardTerminalScanner create(Context context, ScanCallback2 listener, Mode... modes) {
        AirIdCardTerminalScanner scanner = null;
        // For modes (Discovery, Bounded), a BleScanner is built first. The ClassicScanner built
        // next gets that BleScanner's createListener(), and the ClassicScanner is returned. With
        // no modes, the result is null.
        for (Mode mode : modes) {
            scanner = scanner == null ? createForMode(context, listener, mode)
                    : createForMode(context, scanner.createListener(), mode);
        }
        return scanner;
    }

    public void stopWithDelay() {
        // The flag keeps a second call from starting another wait while one is in progress.
        if (waiting)
            return;
        waiting = true;
        // When startScan returns false, nothing is waited for or stopped. For example,
        // ClassicScanner always returns false.
        if (startScan()) {
            synchronized (this) {
                try {
                    // wait releases the monitor, so cancelDelay can notify and end the wait before
                    // the 3000 ms run out. An interrupt is swallowed, and the finally block stops
                    // the scan in every case.
                    this.wait(3000);
                } catch (InterruptedException ignored) {
                } finally {
                    setScanning(false);
                }
            }
        }
        waiting = false;
    }

    abstract boolean startScan();

    abstract void setScanning(boolean state);

    public void cancelDelay() {
        if (waiting) {
            // This acts only while stopWithDelay is waiting, and reports scanning as active before
            // waking it.
            setScanning(true);
            // ends the wait in stopWithDelay, which then stops the scan
            synchronized (this) {
                this.notify();
            }
        }
    }


    private static AirIdCardTerminalScanner createForMode(
            Context context,
            ScanCallback2 listener, Mode mode) {
        switch (mode) {
            case Discovery:
                return new BleScanner(context, listener);
            // Bounded, and any mode other than Discovery, lists bonded devices.
            default:
                return new ClassicScanner(context, listener);
        }
    }

    /**
     * The listener is given to the next scanner in a chain. That scanner's state changes drive
     * this scanner's delayed scan, and its found devices go straight to this scanner's own
     * listener.
     */
    private ScanCallback2 createListener() {
        return new ScanCallback2() {
            @Override
            public void onScanStateChanged(boolean isScanning) {
                // On false, stopWithDelay runs on the reporting thread and blocks it for up to 3
                // seconds.
                if (isScanning)
                    cancelDelay();
                else
                    stopWithDelay();
            }

            @Override
            public void onScanFailed(int errorCode) {
                stopWithDelay();
            }

            @Override
            public void onDeviceFound2(BluetoothDevice device, Integer rssi, byte[] scanRecord, long timestampNanos) {
                AirIdCardTerminalScanner.this.listener.onDeviceFound2(device, rssi, scanRecord, timestampNanos);
            }
        };
    }
}
