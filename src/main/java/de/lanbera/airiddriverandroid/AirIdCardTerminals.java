/*
 * Discovers AirID card terminals by Bluetooth scanning and keeps one AirIdCardTerminal per
 * BluetoothDevice in a shared map. Each scan goes through startScan, which replaces any running
 * scanner under a lock and wraps the caller's listener in ScanCallbackAdapter. The adapter looks
 * up or creates the terminal in the map and forwards it to the listener. list and findTerminal
 * build on this: list collects terminals over a fixed window, and findTerminal resolves a future
 * when a name matches. release stops scanning, releases every cached terminal and empties the map.
 */
package de.lanbera.airiddriverandroid;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import de.lanbera.airiddriverandroid.scan.ScanCallback2;
import de.lanbera.airiddriverandroid.logger.LogUtil;
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner;
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner.Mode;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminal;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminals;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory;
import de.lanbera.airiddriverandroid.utility.FutureValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

public class AirIdCardTerminals extends CardTerminals {

    private static final String TAG = AirIdCardTerminals.class.getSimpleName();

    /**
     * Guards the scanner field, so that replacing it in startScan and clearing it in stopScan do
     * not interleave; it is created non-fair.
     */
    private final ReentrantLock lock = new ReentrantLock(false);
    private final Context context;
    /**
     * Keyed by device, so repeated sightings of one device yield the same terminal object; it is
     * guarded by its own monitor, not by lock.
     */
    private final HashMap<BluetoothDevice, AirIdCardTerminal> terminals;
    private AirIdCardTerminalScanner scanner = null;

    protected AirIdCardTerminals(Context context) {
        this.context = context;
        this.terminals = new HashMap<>();
    }

    /**
     * Reaches the shared instance through TerminalFactory and casts its terminals() to
     * AirIdCardTerminals; any other type fails with ClassCastException.
     */
    public static void releaseAll(Context context) {
        ((AirIdCardTerminals) TerminalFactory.getInstanceAirId(context).terminals()).release();
    }

    /**
     * Errors from release and from the superclass finalizer are caught, logged and not rethrown,
     * so finalization does not abort on them.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } catch (Throwable t) {
            LogUtil.L.error(TAG, "finalize", null, "exception occurred in finalize", t);
        } finally {
            try {
                super.finalize();
            } catch (Throwable t) {
                LogUtil.L.error(TAG, "finalize", null, "exception occurred in super.finalize", t);
            }
        }
    }

    /**
     * The future completes when a scanned terminal's name equals name, using Objects.equals, so a
     * null name matches a terminal whose name is null. Cancelling the future stops the scan, and a
     * failed or stopped scan cancels the future.
     */
    public Future<AirIdCardTerminal> findTerminal(String name, Mode... modes) {
        FutureValue<AirIdCardTerminal> result = new FutureValue<>(new FutureValue.CancelListener() {
            @Override
            public void onCancel(boolean mayInterruptIfRunning) {
                stopScan();
            }
        });

        startScan(new AirIdScanListener() {
            @Override
            public void onDeviceFound(AirIdCardTerminal terminal) {
                if (Objects.equals(terminal.getName(), name)) {
                    result.set(terminal);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                result.cancel(true);
            }

            @Override
            public void onScanStopped() {
                result.cancel(true);
            }

        }, modes);

        return result;
    }

    /**
     * Blocks the caller for about three seconds. It starts an Auto scan, gathers found terminals
     * into a set, then stops the scan and returns them as a list. The set drops repeats, because
     * the adapter hands back the same object each time a device is seen. Scan failures are only
     * logged, so the result may be empty.
     */
    @Override
    public synchronized List<CardTerminal> list(State state) {
        final Set<CardTerminal> cts = new HashSet<>();

        startScan(new AirIdScanListener() {
            @Override
            public void onDeviceFound(AirIdCardTerminal terminal) {
                cts.add(terminal);
            }

            @Override
            public void onScanFailed(int errorCode) {
                LogUtil.L.error(TAG, "onScanFailed", null, "onScanFailed: " + errorCode);
            }

            @Override
            public void onScanStopped() {
            }
        }, Mode.Auto);

        // collect terminals found during a fixed scan window
        try {
            Thread.sleep(3000);
        } catch (InterruptedException ex) {
            LogUtil.L.debug(TAG, "set", null, "Sleep interrupted");
        }

        stopScan();

        // The set is copied into a new list, so the caller gets a list that is separate from the
        // set filled by the callback.
        List<CardTerminal> ctList = new ArrayList<>(cts.size());
        ctList.addAll(cts);
        return ctList;
    }

    /**
     * Shares this object's monitor with list, so it waits until a running list call has finished.
     */
    public synchronized void release() {
        stopScan();
        synchronized (terminals) {
            for (AirIdCardTerminal at: terminals.values()) {
                at.release();
            }
            terminals.clear();
        }
    }

    /**
     * Always throws UnsupportedOperationException, whatever the timeout.
     */
    @Override
    public boolean waitForChange(long timeout) throws CardException {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public void startScan(AirIdScanListener listener) {
        startScan(listener, Mode.Auto);
    }

    /**
     * Stops any previous scan first, so the field holds at most one scanner. A new scanner is then
     * created for the given modes, with the listener wrapped in ScanCallbackAdapter.
     */
    public void startScan(final AirIdScanListener listener, Mode... modes) {
        stopScan();

        lock.lock();
        scanner = AirIdCardTerminalScanner.create(context, new ScanCallbackAdapter(listener), modes);
        lock.unlock();

        // Copies the field into a local, so the null check and the stopWithDelay call act on the
        // same object even if stopScan clears the field in between.
        AirIdCardTerminalScanner current = scanner;
        if (current != null) {
            current.stopWithDelay();
        }
    }

    /**
     * Does nothing when no scanner is held; otherwise it cancels the scanner's delay and drops the
     * reference.
     */
    public void stopScan() {
        lock.lock();
        if (scanner != null) {
            scanner.cancelDelay();
            scanner = null;
        }
        lock.unlock();
    }

    /**
     * Turns low-level scan callbacks into AirIdScanListener events that carry terminal objects
     * instead of raw devices.
     */
    private class ScanCallbackAdapter implements ScanCallback2 {

        private final AirIdScanListener listener;

        private ScanCallbackAdapter(AirIdScanListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDeviceFound2(BluetoothDevice device, Integer rssi, byte[] scanRecord, long timestampNanos) {
            String address = device.getAddress();
            AirIdCardTerminal term;
            // the lock that release() takes, so the map is not cleared in between
            synchronized (terminals) {
                // A device seen for the first time gets a new terminal; later sightings reuse it,
                // so state such as RSSI stays on one object.
                if (!terminals.containsKey(device)) {
                    LogUtil.L.debug(TAG, "onDeviceFound", device, "Found terminal" + address);
                    terminals.put(device, new AirIdCardTerminal(context, device));
                }
                term = terminals.get(device);
            }

            // A scan result may come without a signal strength; the terminal's value is updated
            // only when one is present.
            if (rssi != null) term.onRssiChanged(rssi);
            listener.onDeviceFound(term);
        }

        @Override
        public void onScanStateChanged(boolean scanning) {
            // Only the change to not scanning is forwarded; the start of a scan is ignored.
            if (!scanning) listener.onScanStopped();
        }

        @Override
        public void onScanFailed(int errorCode) {
            listener.onScanFailed(errorCode);
        }
    }
}
