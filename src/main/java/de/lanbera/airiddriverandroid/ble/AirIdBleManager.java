/*
 * Drives one Bluetooth LE peripheral through the Nordic BleManager and runs the library's
 * callbacks on a dedicated HandlerThread. On service discovery it looks up ten characteristics of
 * one service and stores them in fields, which it clears again when services are invalidated. Once
 * connected, it enables notifications on two of them and forwards each notification, each ready or
 * disconnect event and each RSSI reading to abstract hooks, each on a new thread. The first ready
 * event after construction only refreshes the GATT cache, and the second one reaches
 * onDeviceReady2. The request methods read the shared characteristic fields, so they need
 * discovery to have completed.
 */
package de.lanbera.airiddriverandroid.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import de.lanbera.airiddriverandroid.logger.LogUtil;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.ReadRequest;
import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

/**
 * Subclasses implement the six hooks at the end. Five of them run on fresh threads, so a subclass
 * must synchronize any state those hooks share.
 */
public abstract class AirIdBleManager extends BleManager {
    private final static String TAG = "a";
    private final static UUID SERVICE_UUID = UUID.fromString("723E2EE5-F0AA-4F13-A557-6B3F0E916803");
    /**
     * The thread is started before it is returned because HandlerThread.getLooper returns null for
     * a thread that is not alive, and the constructor needs that looper.
     */
    private static HandlerThread createHandlerThread()
    {
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        return handlerThread;
    }
    /**
     * Backs the Handler given to BleManager, and is quit in close and in finalize.
     */
    private final HandlerThread handlerThread;
    /**
     * These are null until isRequiredServiceSupported assigns them and are reset to null on
     * invalidation. The request methods pass them along unchecked.
     */
    private BluetoothGattCharacteristic prepareCharacteristic;
    private BluetoothGattCharacteristic inputCharacteristic;
    private BluetoothGattCharacteristic process2Characteristic;
    private BluetoothGattCharacteristic output2Characteristic;
    private BluetoothGattCharacteristic repeatCharacteristic;
    private BluetoothGattCharacteristic receiveCharacteristic;
    private BluetoothGattCharacteristic transmitCharacteristic;
    private BluetoothGattCharacteristic transmit2Characteristic;
    private BluetoothGattCharacteristic notificationCharacteristic;
    private BluetoothGattCharacteristic indicationCharacteristic;

    /**
     * Creates a thread of its own, named by TAG, that the manager then owns.
     */
    public AirIdBleManager(final Context context) {
        this(context, createHandlerThread());
    }

    /**
     * The thread must already be started. The manager owns it from here and quits it when
     * closed or finalized, even if the caller supplied it.
     */
    public AirIdBleManager(final Context context, HandlerThread handlerThread)
    {
        // BleManager receives a Handler on this thread's looper and posts its callbacks there, not
        // on the main thread.
        super(context, new Handler(handlerThread.getLooper()));

        this.handlerThread = handlerThread;
        // Most events are only logged. Only ready and disconnected reach the subclass.
        setConnectionObserver(new ConnectionObserver() {

            @Override
            public void onDeviceConnecting(@NonNull final BluetoothDevice device) {
                LogUtil.L.info(TAG, "onDeviceConnecting", device, "");
            }
            @Override
            public void onDeviceConnected(@NonNull final BluetoothDevice device) {
                LogUtil.L.info(TAG, "onDeviceConnected", device, "");
            }
            @Override
            public void onDeviceFailedToConnect(@NonNull final BluetoothDevice device, final int reason) {
                LogUtil.L.info(TAG, "onDeviceFailedToConnect", device, "");
            }
            @Override
            public void onDeviceReady(@NonNull final BluetoothDevice device) {
                LogUtil.L.info(TAG, "onDeviceReady", device, "");
                // The first ready only refreshes the GATT cache; the device reports ready again afterwards
                if (refreshPending) {
                    refreshPending = false;
                    LogUtil.L.info(TAG, "refreshing cache. Await a second call of onDeviceReady", device, "");
                    refreshDeviceCache().enqueue();
                }
                else {
                    // A new thread keeps subclass work off the handler thread, which the library
                    // needs free to process further requests.
                    new Thread(AirIdBleManager.this::onDeviceReady2).start();
                }
            }
            // This is an instance field of the anonymous observer, initialized when the observer
            // is created, so it is already true on the first callback even though it is declared
            // after its use.
            private boolean refreshPending = true;
            @Override
            public void onDeviceDisconnecting(@NonNull final BluetoothDevice device) {
                LogUtil.L.info(TAG, "onDeviceDisconnecting", device, "");
            }
            @Override
            public void onDeviceDisconnected(@NonNull final BluetoothDevice device, final int reason) {
                LogUtil.L.info(TAG, "onDisconnected", device, "onDeviceDisconnected with " + reason);
                // The disconnect reason is only logged and is not passed to the hook.
                new Thread(AirIdBleManager.this::onDisconnected).start();
            }
        });
    }



    /**
     * Ends the handler thread as well, so a closed manager does not keep it until finalization.
     */
    @Override
    public void close() {
        // The library closes first, and then the owned thread is asked to stop. Calling quitSafely
        // again from finalize later has no further effect.
        super.close();
        handlerThread.quitSafely();
    }

    /**
     * The handler thread lives until close() or until this object is collected. quitSafely still
     * lets messages that are already queued run.
     */
    @Override
    protected void finalize() throws Throwable {
        // The finally block makes sure super.finalize runs even if quitting throws.
        try {
            handlerThread.quitSafely();
        }
        finally {
            super.finalize();
        }
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new BleManagerGattCallback() {

            @Override
            protected void initialize() {
                // The callbacks are registered before notifications are enabled. Because each
                // value is handed over on its own thread, two notifications may reach the hooks in
                // any order.
                setNotificationCallback(output2Characteristic).with((device, data) -> {
                    LogUtil.L.debug(TAG, "output2", null, "output2 - Thread: " + Thread.currentThread().getId());
                    new Thread(() -> onOutput2(data.getValue())).start();
                });
                setNotificationCallback(notificationCharacteristic).with((device, data) -> {
                    LogUtil.L.debug(TAG, "notification", null, "notification - Thread: " + Thread.currentThread().getId());
                    new Thread(() -> onNotification(data.getValue())).start();
                });

                // These requests are only queued here and run after initialize returns. Each
                // failure is logged with its status and passed to handleEnableFailure.
                enableNotifications(output2Characteristic).done(device -> {
                    LogUtil.L.debug(TAG, "initialize", null, "output2 enabled");
                }).fail((device, status) -> {
                    LogUtil.L.error(TAG, "initialize", null, "output2 failed to enable: " + status);
                    handleEnableFailure(status);
                }).enqueue();
                enableNotifications(notificationCharacteristic).done(device -> {
                    LogUtil.L.debug(TAG, "initialize", null, "notification enabled");
                }).fail((device, status) -> {
                    LogUtil.L.error(TAG, "initialize", null, "notification failed to enable: " + status);
                    handleEnableFailure(status);
                }).enqueue();
            }

            @Override
            protected boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
                // If the service is absent, no field is assigned, and the check below sees their
                // current values, which start null and are cleared on invalidation.
                final BluetoothGattService service = gatt.getService(SERVICE_UUID);
                if (service != null) {
                    prepareCharacteristic = service.getCharacteristic(CharacteristicId.Prepare.toUuid());
                    inputCharacteristic = service.getCharacteristic(CharacteristicId.Input.toUuid());
                    process2Characteristic = service.getCharacteristic(CharacteristicId.Process2.toUuid());
                    output2Characteristic = service.getCharacteristic(CharacteristicId.Output2.toUuid());
                    repeatCharacteristic = service.getCharacteristic(CharacteristicId.Repeat.toUuid());
                    receiveCharacteristic = service.getCharacteristic(CharacteristicId.Receive.toUuid());
                    transmitCharacteristic = service.getCharacteristic(CharacteristicId.Transmit.toUuid());
                    transmit2Characteristic = service.getCharacteristic(CharacteristicId.Transmit2.toUuid());
                    notificationCharacteristic = service.getCharacteristic(CharacteristicId.Notification.toUuid());
                    indicationCharacteristic = service.getCharacteristic(CharacteristicId.Indication.toUuid());
                }
                // All ten characteristics must be present. A single missing one makes the library
                // treat the device as unsupported.
                return prepareCharacteristic != null && inputCharacteristic != null && process2Characteristic != null && output2Characteristic != null && repeatCharacteristic != null && receiveCharacteristic != null && transmitCharacteristic != null && transmit2Characteristic != null && notificationCharacteristic != null && indicationCharacteristic != null;
            }
            @Override
            protected void onServicesInvalidated() {
                // Clearing the fields keeps stale characteristic objects from being used after the
                // services change.
                prepareCharacteristic = null;
                inputCharacteristic = null;
                process2Characteristic = null;
                output2Characteristic = null;
                repeatCharacteristic = null;
                receiveCharacteristic = null;
                transmitCharacteristic = null;
                transmit2Characteristic = null;
                notificationCharacteristic = null;
                indicationCharacteristic = null;
            }
        };
    }
    /**
     * These methods build a request without enqueuing it, so the caller must enqueue it or wait on
     * it.
     */
    @NonNull
    public WriteRequest writePrepare(byte[] value) {
        LogUtil.L.debug(TAG, "prepare", null, "prepare - Thread: " + Thread.currentThread().getId());
        return writeCharacteristic(prepareCharacteristic, value);
    }

    @NonNull
    public WriteRequest writeInput(byte[] value) {
        LogUtil.L.debug(TAG, "input", null, "input - Thread: " + Thread.currentThread().getId());
        return writeCharacteristic(inputCharacteristic, value);
    }

    @NonNull
    public ReadRequest readProcess2() {
        LogUtil.L.debug(TAG, "process2", null, "process2 - Thread: " + Thread.currentThread().getId());
        return readCharacteristic(process2Characteristic);
    }

    @NonNull
    @Deprecated
    public WriteRequest writeTransmit(byte[] value) {
        LogUtil.L.debug(TAG, "transmit", null, "transmit - Thread: " + Thread.currentThread().getId());
        return writeCharacteristic(transmitCharacteristic, value);
    }

    @NonNull
    public WriteRequest writeTransmit2(byte[] value) {
        LogUtil.L.debug(TAG, "transmit2", null, "transmit - Thread: " + Thread.currentThread().getId());
        // Unlike the other writes, this one passes the characteristic's own write type explicitly.
        // That value is read immediately, so calling before discovery throws a
        // NullPointerException.
        return writeCharacteristic(transmit2Characteristic, value, transmit2Characteristic.getWriteType());
    }

    @NonNull
    public WriteRequest writeIndication(byte[] value) {
        LogUtil.L.debug(TAG, "indication", null, "indication - Thread: " + Thread.currentThread().getId());
        return writeCharacteristic(indicationCharacteristic, value);
    }

    public void requestRssi() {
        // This request is enqueued here, unlike the write methods. The RSSI value reaches
        // onRssiRead on a new thread.
        readRssi().with((device, rssi) -> new Thread(() -> onRssiRead(rssi)).start()).enqueue();
    }

    public void bondInsecure() {
        // This call is enqueued with no done or fail handling, so its outcome is not reported to
        // the subclass.
        createBondInsecure().enqueue();
    }

    public void unbond() {
        removeBond().enqueue();
    }

    /**
     * This method is called from both notification enable failures in initialize. Example: status
     * 3 queues a cache refresh and then calls onEnableFailed(3). Any other status is only logged
     * by the caller.
     */
    void handleEnableFailure(int status)
    {
        // Only status 3 triggers a cache refresh and the failure callback
        if(3 == status)
        {
            refreshDeviceCache().enqueue();
            onEnableFailed(status);
        }
    }

    /**
     * Every hook here except onEnableFailed runs on a newly created thread. onEnableFailed runs on
     * the thread that delivers the fail callback.
     */
    protected abstract void onOutput2(@NonNull byte[] output2);
    protected abstract void onNotification(@NonNull byte[] notification);
    protected abstract void onDeviceReady2();
    protected abstract void onDisconnected();
    protected abstract void onRssiRead(int rssi);
    protected abstract void onEnableFailed(int status);
}
