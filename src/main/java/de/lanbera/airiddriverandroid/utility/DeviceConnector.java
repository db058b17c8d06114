package de.lanbera.airiddriverandroid.utility;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;
import de.lanbera.airiddriverandroid.AirIdCardTerminalListener;
import de.lanbera.airiddriverandroid.AirIdCardTerminals;
import de.lanbera.airiddriverandroid.AirIdSettings;
import de.lanbera.airiddriverandroid.CardStatus;
import de.lanbera.airiddriverandroid.DeviceDescriptor;
import de.lanbera.airiddriverandroid.R;
import de.lanbera.airiddriverandroid.logging.ContextLogger;
import de.lanbera.airiddriverandroid.logging.Logger;
import de.lanbera.airiddriverandroid.logger.LogUtil;
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A DeviceConnector executes all steps required for connecting to a airiddriver:
 * <li>Scanning for terminals</li>
 * <li>Connect to the Terminal</li>
 * <li>Repeatedly wait for Card Inserted and do connect the Card</li>
 * <p>
 * A Listener can be registered to become notified about Terminal / Card related Events.
 */
public class DeviceConnector {
    private static String TAG = "DeviceConnector";
    private final Context context;
    private final Set<DeviceListener> listeners;
    private boolean enableReconnect = true;
    private boolean enablePairing = false;
    private final BroadcastReceiver mPairingRequestBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only pairing requests from a device named like the configured terminal are handled.
            if (device == null || !Objects.equals(device.getName(), getName()))
                return;
            // If an extra is missing, type defaults to 0 and passkey to -1. The -1 is tested in
            // onPairingRequestReceived.
            int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 0);
            int passkey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, -1);
            onPairingRequestReceived(device, type, passkey);
        }
    };
    // Settings
    private String name;
    private Protocol protocol;
    // Current state of the connection.
    private boolean running;
    private boolean stopping;
    /**
     * Shared by the connect thread and the background task started by stop().
     */
    private final ReentrantLock criticalSectionStop = new ReentrantLock(false);
    // Connection Handling
    private AirIdCardTerminals terminals;
    private ExecutorService executor;
    private Future<AirIdCardTerminal> futureTerminal = null;
    private final Future<Boolean> futureBoolean = null;
    // Pairing Logic
    private Boolean paired = null;
    private final Object pairingLock = new Object();

    /**
     * Creates a new Empty Device Connector. The context is needed in order to access the
     * AirIdDriverAndroid-API.
     *
     * @param context
     */
    public DeviceConnector(Context context) {
        this.context = context;
        this.listeners = new HashSet<>();
        this.name = null;
        this.protocol = Protocol.Any;
        this.running = false;
        this.stopping = false;

        if (!LogUtil.isLogEnabled) {
            LogUtil.enableDebug(context);
            if (LogUtil.DEBUG) {
                Logger logger = LogUtil.L;
                if (logger instanceof ContextLogger) {
                    ((ContextLogger) logger).connect(LogUtil.IP, 50007, true);
                }
                LogUtil.L.logMark("ViewerActivity startup");
            }
        }
    }


    // ------------------------------------------------------------------------
    // Notify Event
    // ------------------------------------------------------------------------
    private void onCardInserted(AirIdCardTerminal terminal, final Card card) {
        LogUtil.L.debug(TAG, "onCardInserted", name, "N/A", "onCardInserted: " + terminal.getName());
        for (DeviceListener listener : listeners)
            listener.onCardInserted(terminal, card);
    }

    private void onCardRemoved(AirIdCardTerminal terminal) {
        LogUtil.L.debug(TAG, "onCardRemoved", name, "N/A", "onCardRemoved: " + terminal.getName());
        for (DeviceListener listener : listeners)
            listener.onCardRemoved(terminal);
    }

    private void onConnected(AirIdCardTerminal terminal) {
        LogUtil.L.debug(TAG, "onConnected", name, "N/A", "onConnected: " + terminal.getName());
        for (DeviceListener listener : listeners)
            listener.onConnected(terminal);
    }

    private void onDisconnected(AirIdCardTerminal terminal) {
        LogUtil.L.debug(TAG, "onDisconnected", name, "N/A", "onDisconnected: " + terminal.getName());
        for (DeviceListener listener : listeners)
            listener.onDisconnected(terminal);
    }

    private void onError(String message) {
        LogUtil.L.error(TAG, "onError", name, "N/A", "onError: " + message);
        for (DeviceListener listener : listeners)
            listener.onError(message);
    }

    private void onFound(AirIdCardTerminal terminal) {
        LogUtil.L.debug(TAG, "onFound", name, "N/A", "onFound: " + terminal.getName());
        for (DeviceListener listener : listeners)
            listener.onFound(terminal);
    }

    private void onLost(AirIdCardTerminal terminal) {
        LogUtil.L.debug(TAG, "onLost", name, "N/A", "onLost: " + terminal.getName());
        for (DeviceListener listener : listeners)
            listener.onLost(terminal);
    }

    private void onPaired(AirIdCardTerminal terminal, boolean success) {
        for (DeviceListener listener : listeners)
            listener.onPaired(terminal, success);
    }

    private void onPairing(AirIdCardTerminal terminal) {
        for (DeviceListener listener : listeners)
            listener.onPairing(terminal);
    }

    private void onPairingRequestReceived(BluetoothDevice device, int type, int passkey) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder
                    .setMessage(passkey == -1 ? null : context.getString(R.string.pairing_message, passkey))
                    .setTitle(context.getString(R.string.pairing_title, device.getName()))
                    .setPositiveButton(R.string.confirm, (dialog, id) -> {
                        // paired is assigned before notify, so the waiting thread reads the answer
                        // when it wakes.
                        paired = device.setPairingConfirmation(true);
                        // notify is only legal while holding the monitor of pairingLock.
                        synchronized (pairingLock) {
                            pairingLock.notify();
                        }
                    })
                    .setNegativeButton(R.string.decline, (dialog, id) -> {
                        device.setPairingConfirmation(false);
                        paired = false;
                        synchronized (pairingLock) {
                            pairingLock.notify();
                        }
                    });
            builder.create().show();
        });
    }

    private void onScanning(String name) {
        LogUtil.L.debug(TAG, "onScanning", name, "N/A", "onScanning: " + name);
        for (DeviceListener listener : listeners)
            listener.onScanning(name);
    }

    private void onStarted() {
        LogUtil.L.debug(TAG, "onStarted", name, "N/A", "onStarted");
        for (DeviceListener listener : listeners)
            listener.onStarted();
    }

    private void onStopped(boolean isAuto) {
        LogUtil.L.debug(TAG, "onStopped", name, "N/A", "onStopped: " + (isAuto ? "manual" : "auto"));
        for (DeviceListener listener : listeners)
            listener.onStopped(isAuto);
    }

    // ------------------------------------------------------------------------
    // Logic
    // ------------------------------------------------------------------------

    /**
     * Starts pairing the given AirIdCardTerminal and waits until the pairing request has been
     * answered.
     *
     * @return true if pairing was confirmed
     */
    private boolean pairTerminal(AirIdCardTerminal terminal) {
        paired = null;
        terminal.pairDevice();
        return waitForPairing();
    }

    /**
     * Looks for the terminal with the configured name, first among the bonded devices and then by
     * scanning. This method can be interrupted by calling stop() on the Device Connector.
     *
     * @return The terminal found, or null on timeout or interruption.
     */

    private AirIdCardTerminal scanForTerminal() {
        // criticalSectionStop guards stopping, terminals and futureTerminal between this thread
        // and the stop task. No new search starts once stopping is set, so stop() cannot miss a
        // future it has to cancel.
        criticalSectionStop.lock();
        if (!stopping) {
            futureTerminal = terminals.findTerminal(name, AirIdCardTerminalScanner.Mode.Bounded);
            LogUtil.L.debug(TAG, "scanForTerminal", name, "N/A", "futureTerminal: " + futureTerminal);
        }
        criticalSectionStop.unlock();

        if (futureTerminal == null) {
            LogUtil.L.debug(TAG, "scanForTerminal", name, "N/A", "!!!futureTerminal is not found!!!");
            return null;
        } else {
            try {
                // There are two phases: bonded devices for up to 5 s, then an active scan for up
                // to 10 s. In the worst case this returns null after about 15 s. Timeouts,
                // cancellation by stop() and interruption all end in the ignored catch and give
                // null.
                AirIdCardTerminal t = futureTerminal.get(5, TimeUnit.SECONDS);
                if (t == null)
                    t = (futureTerminal = terminals.findTerminal(name, AirIdCardTerminalScanner.Mode.Scan)).get(10, TimeUnit.SECONDS);
                return t;
            } catch (Exception ignored) {
            } finally {
                // Cleared under the lock so that stop() only cancels a search that is still in
                // progress.
                criticalSectionStop.lock();
                futureTerminal = null;
                criticalSectionStop.unlock();
            }
        }
        return null;
    }

    /**
     * Waits until the pairing request has been answered.
     *
     * @return true if pairing was confirmed
     */
    private boolean waitForPairing() {
        while (true) {
            // paired is read before each wait. null means the dialog has not been answered yet.
            Boolean b = paired;
            if (b == null) {
                synchronized (pairingLock) {
                    try {
                        // paired is read again under the lock, so an answer given since the read
                        // above is not missed. An interrupt, as from stop(), ends the wait as a
                        // declined pairing.
                        if (paired == null)
                            pairingLock.wait();
                    } catch (InterruptedException e) {
                        LogUtil.L.debugDevice(TAG, "waitForPairing", null, e.getMessage());
                        return false;
                    }
                }
            } else
                return b;
        }
    }

    // ------------------------------------------------------------------------
    // Settings
    // ------------------------------------------------------------------------

    /**
     * Enables or disables the pairing of discovered terminals that are not paired yet. If set to
     * false, an error is reported for a discovered terminal that is not paired.
     *
     * @param enabled
     */
    public void enablePairing(boolean enabled) {
        // Besides the loop check, this also decides in start() whether the pairing receiver is
        // registered.
        enablePairing = enabled;
    }

    /**
     * @param enabled true means, this device connector will automatically try to reconnect if the connection is lost
     */
    public void enableReconnect(boolean enabled) {
        // Read at every loop iteration. false ends the loop after the current connection cycle.
        enableReconnect = enabled;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            stop();
            unregisterAll();
        } finally {
            try {
                super.finalize();
            } catch (Throwable e) {
                LogUtil.L.errorDeviceThrowable(TAG, "finalize", null, "exception in super.finalize", e);
            }
        }
    }

    // ------------------------------------------------------------------------
    // Getter / Setter / Controlling
    // ------------------------------------------------------------------------

    /**
     * The name will be used during scans to detect the desired terminal.
     */
    public synchronized String getName() {
        return this.name;
    }

    /**
     * The protocol will be used to connect with the inserted cards.
     */
    public synchronized Protocol getProtocol() {
        return this.protocol;
    }

    /**
     * @return true, if pairing is currently enabled
     */
    public boolean isPairingEnabled() {
        return enablePairing;
    }

    public boolean isReconnectEnabled() {
        return enableReconnect;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Listeners are kept in a HashSet, so registering the same listener twice stores it once.
     */
    public void register(DeviceListener listener) {
        listeners.add(listener);
    }

    /**
     * Sets the name of the terminal to which the DeviceConnector will try to connect.
     * Can be changed at runtime. The new name will be used for the next connect attempts.
     */
    public synchronized void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the protocol for connecting to the inserted cards. Will always be valid due to the
     * internal representation with the Protocol-Enum. Can be changed during runtime (applies to
     * the next card connect).
     */
    public synchronized void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Starts the Device Connector.
     *
     * @return true, if the DeviceConnector is actually started (i.e. a name was given and logic has now been activated)
     */
    public synchronized boolean start() {

        // If the task is still running but being stopped, clearing stopping lets it carry on. No
        // second task is started.
        if (running && stopping) {
            stopping = false;
            return true;
        }

        // Create new Host Terminals instance.
        if (!running && this.name != null) {
            this.running = true;

            LogUtil.L.verbose(TAG, "start", name, "N/A", "start connecting to default terminal: " + this.name);

            // Each start gets its own single-thread executor. ConnectTask then runs on a thread
            // that stop() can await and interrupt.
            executor = Executors.newSingleThreadExecutor();

            if (isPairingEnabled()) {
                // The receiver is registered only if pairing is enabled at this moment. Enabling
                // pairing later does not register it.
                context.registerReceiver(mPairingRequestBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
            }

            // The argument is used only for logging and onScanning. scanForTerminal reads the name
            // field on every attempt, so setName applies to the next scan.
            new ConnectTask().executeOnExecutor(executor, this.name);
            return true;
        }
        return false;
    }

    /**
     * Stops the Device Connector. Attempt to release resources immediately.
     */
    public synchronized void stop() {
        try {
            // unregisterReceiver throws if the receiver is not registered, for example when
            // pairing was disabled or stop() already ran. That exception is ignored.
            context.unregisterReceiver(mPairingRequestBroadcastReceiver);
        } catch (Exception e) {/*ignored*/}
        if (executor != null) {
            executor.shutdown();
            // Release and cancellation run on a separate background thread. This way stop() never
            // waits on criticalSectionStop itself, which the connect thread may be holding.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    criticalSectionStop.lock();
                    // stopping is set under the lock. The connect thread therefore either sees it
                    // before starting a new search, or its pending future is cancelled here.
                    DeviceConnector.this.stopping = true;
                    if (DeviceConnector.this.terminals != null) {
                        DeviceConnector.this.terminals.release();
                    }

                    if (DeviceConnector.this.futureTerminal != null) {
                        // cancel(true) makes the blocking get() in scanForTerminal throw, so the
                        // scan returns null.
                        DeviceConnector.this.futureTerminal.cancel(true);
                    }
                    if (DeviceConnector.this.futureBoolean != null) {
                        DeviceConnector.this.futureBoolean.cancel(true);
                    }
                    criticalSectionStop.unlock();
                    return null;
                }
            }.execute();

            // Wait at most one second for the connect task, then force the shutdown.
            try {
                // The task gets a 1 s grace period. After that, shutdownNow interrupts it and
                // waits another 1 s, so stop() can block for about 2 s while holding this monitor.
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                    if (!executor.awaitTermination(1, TimeUnit.SECONDS))
                        LogUtil.L.verbose(TAG, "stop", name, "N/A", "executor was not terminated");
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }

            // The executor is cleared even if the task has not finished. start() checks running,
            // not the executor.
            executor = null;
        }
    }

    public void unregister(DeviceListener listener) {
        // onDetached is called only for listeners that were actually registered.
        if (listeners.remove(listener))
            listener.onDetached();
    }

    public void unregisterAll() {
        // onDetached must not call unregister here. The set is still being iterated, and modifying
        // it would throw ConcurrentModificationException.
        for (DeviceListener listener : listeners)
            listener.onDetached();
        listeners.clear();
    }

    // ------------------------------------------------------------------------
    // Helper Classes
    // ------------------------------------------------------------------------

    /**
     * Passes the terminal's errors on to the listeners, on the UI thread; the terminal's other
     * events reach them through the connect task.
     */
    private final AirIdCardTerminalListener terminalListener = new AirIdCardTerminalListener() {
        @Override
        public void onError(String description) {
            new Handler(Looper.getMainLooper()).post(() -> DeviceConnector.this.onError(description));
        }

        @Override
        public void onCardStatusChanged(CardStatus status) {
        }

        @Override
        public void onSignalStrengthChanged(short rssi) {
        }

        @Override
        public void onBatteryLevelChanged(short battery) {
        }

        @Override
        public void onUsbCableStatusChanged(short status) {
        }

        @Override
        public void onKeysExchanged(boolean hasKeys) {
        }

        @Override
        public void onEncryptionStatusChanged(AirIdSettings.Encryption encrypted) {
        }

        @Override
        public void onBondedDevicesChanged(SparseArray<String> devices, int length) {
        }

        @Override
        public void onDeviceDescriptorReceived(DeviceDescriptor descriptor) {
        }

        @Override
        public void onExchangingKeys() {
        }

        @Override
        public void onSessionKey() {
        }

        @Override
        public void onResetKey() {
        }

        @Override
        public void onSessionExchanged(int sessionStatus) {
        }
    };

    /**
     * The Protocol to be used when communicating with the cards of the terminal.
     */
    public enum Protocol {
        /**
         * communication with an T=0 card
         */
        T0("T=0"),
        /**
         * communication with an T=1 card
         */
        T1("T=1"),
        /**
         * automatic determination of T=0 or T=1 card
         */
        Any("*");

        public final String string;

        Protocol(String s) {
            string = s;
        }

        /**
         * @param name
         * @return Protocol for the given String representation, Any if the String does not match any Protocol-name
         */
        public static Protocol get(String name) {
            // Matches "T=0", "T=1" or "*". null or any other text yields Any.
            for (Protocol p : Protocol.values())
                if (Objects.equals(p.string, name))
                    return p;
            return Any;
        }
    }

    /**
     * Connects to the terminal and waits for Cards to be inserted.
     */
    private class ConnectTask extends AsyncTask<String, Runnable, Void> {
        // Tell the UI to execute reported Runnables on the UI thread.
        @Override
        protected void onProgressUpdate(Runnable... progress) {
            // onProgressUpdate runs on the UI thread. Every listener callback published below
            // therefore reaches the listeners there, in publish order.
            for (Runnable r : progress)
                r.run();
        }

        @Override
        protected Void doInBackground(String... args) {
            Thread.currentThread().setName("DeviceConnector");
            final String name = args[0];
            publishProgress(() -> onStarted());
            // All three conditions are checked again before every connection cycle.
            while (running && !stopping && isReconnectEnabled()) {
                // Establish new Terminal
                try {
                    criticalSectionStop.lock();
                    // Once stopping is set no factory is created. terminals stays null and the
                    // loop breaks.
                    if (!stopping) {
                        TerminalFactory f = TerminalFactory.getInstanceAirId(context);
                        DeviceConnector.this.terminals = (AirIdCardTerminals) f.terminals();
                    }

                    criticalSectionStop.unlock();
                    if (DeviceConnector.this.terminals == null)
                        break;

                    // Releases any terminals held before scanning starts.
                    DeviceConnector.this.terminals.release();
                    LogUtil.L.debug(TAG, "AsyncAirIdTask", name, "N/A", "Releases all Terminals before scanning");

                    // Scan for terminal (blocking). If a terminal has been found, it is notified (scanning done)
                    // This scan has a timeout and can be aborted using stop().
                    publishProgress(() -> onScanning(name));

                    AirIdCardTerminal terminal = scanForTerminal();

                    // Without a terminal the cycle is retried at once. This continue runs the
                    // outer finally but skips the 500 ms sleep below, so only the scan timeouts
                    // (up to about 15 s) pace failed attempts.
                    if (terminal == null) {
                        criticalSectionStop.lock();
                        if (DeviceConnector.this.terminals != null) {
                            DeviceConnector.this.terminals.release();
                            DeviceConnector.this.terminals = null;
                            LogUtil.L.debug(TAG, "AsyncAirIdTask", name, "N/A", "Releases all terminals, setting terminal to null");
                        }
                        criticalSectionStop.unlock();

                        Thread.yield();
                        continue;
                    }

                    try {
                        // At this point, a Device has been found
                        publishProgress(() -> onFound(terminal));

                        // The terminal reports failed setup steps through its listener.
                        terminal.setTerminalListener(terminalListener);
                        // Wait for the bluetooth connection.
                        boolean connected;
                        try {
                            // Waits up to 30 s (30000 ms). A timeout or exception retries the
                            // cycle, which runs both finally blocks but skips the sleep.
                            connected = terminal.waitForConnection(30000);
                        } catch (Exception e) {
                            publishProgress(() -> onError(e.getMessage()));
                            continue;
                        }
                        if (!connected)
                            continue;
                        // After a successful pairing, continue starts a fresh cycle so the
                        // terminal is found and connected again as paired. A declined pairing
                        // unpairs the device and ends the loop. With pairing disabled the loop
                        // also ends.
                        if (!terminal.isPaired()) {
                            if (isPairingEnabled()) {
                                publishProgress(() -> onPairing(terminal));
                                if (!pairTerminal(terminal)) {
                                    terminal.unpairDevice();
                                    publishProgress(() -> onPaired(terminal, false));
                                    break;
                                } else {
                                    publishProgress(() -> onPaired(terminal, true));
                                    continue;
                                }
                            } else {
                                publishProgress(() -> onError("not Paired"));
                                break;
                            }
                        }
                        try {
                            publishProgress(() -> onConnected(terminal));
                            // The card loop is left only by an exception from waiting for a card.
                            while (true) {
                                terminal.waitForCardPresent(0);
                                try {
                                    try {
                                        // The protocol is read at every insertion, so setProtocol
                                        // applies to the next card.
                                        Card card = terminal.connect(getProtocol().string);
                                        publishProgress(() -> onCardInserted(terminal, card));
                                    } catch (CardException e) {
                                        publishProgress(() -> onError(e.getMessage()));
                                    }
                                    terminal.waitForCardAbsent(0);
                                } finally {
                                    publishProgress(() -> onCardRemoved(terminal));
                                }
                                // After removal, continue
                            }
                        } catch (CardException ce) {
                            // Waiting for a card failed, leave the card loop.
                        } finally {
                            LogUtil.L.debug(TAG, "AsyncAirIdTask", name, "N/A", "Device Connector Disconnected");
                            publishProgress(() -> onDisconnected(terminal));
                        }
                    } finally {
                        // Reached on every exit after a terminal was found, including the continue
                        // and break paths.
                        terminal.release();
                        LogUtil.L.debug(TAG, "AsyncAirIdTask", name, "N/A", "terminal of Device connector on Lost");

                        publishProgress(() -> onLost(terminal));
                    }
                } finally {
                    // terminals is always released and cleared at the end of a cycle. The next
                    // cycle creates a fresh instance.
                    criticalSectionStop.lock();
                    if (DeviceConnector.this.terminals != null) {
                        DeviceConnector.this.terminals.release();
                        DeviceConnector.this.terminals = null;
                        LogUtil.L.debug(TAG, "AsyncAirIdTask", name, "N/A", "Releases all terminals");
                    }
                    criticalSectionStop.unlock();
                }

                try {
                    // This 500 ms pause is reached only after a connection cycle ends without
                    // continue or break.
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }

            }

            // The argument is true only when the loop ended without stop() having set stopping: a
            // pairing failure, a missing pairing, terminals left null, or reconnect being
            // disabled. After stop() it is false.
            publishProgress(() -> onStopped(!stopping));
            // running is cleared only after the loop has ended, so start() refuses a new task
            // until then.
            running = false;
            stopping = false;
            return null;
        }
    }
}
