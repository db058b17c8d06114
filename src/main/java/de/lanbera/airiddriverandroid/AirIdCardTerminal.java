/*
 * Drives a Bluetooth LE smart-card reader as a CardTerminal by sending commands and control
 * requests over an RpcConnection, which reports link events back through the ConnectionListener
 * callbacks. When the link connects, a background task restores a stored long-term key (LTK) into
 * the link. It then runs a fixed series of queries: battery, settings, descriptor, working times,
 * card and USB status, bonded devices and buffer size. Only after that series does it set
 * connected and wake threads waiting on connectionLock. Card-status notifications update
 * cardStatus and wake threads blocked in waitForCardPresence on cardStatusLock. LTKs are stored
 * AES-GCM-encrypted in SharedPreferences under a KeyStore or caller key. Firmware is written to
 * flash in 512-byte blocks before the device is sent to its bootloader.
 */
package de.lanbera.airiddriverandroid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.util.Consumer;

import de.lanbera.airiddriverandroid.ble.Command;
import de.lanbera.airiddriverandroid.ble.CommandCode;
import de.lanbera.airiddriverandroid.ble.ConnectionListener;
import de.lanbera.airiddriverandroid.ble.ControlRequest;
import de.lanbera.airiddriverandroid.ble.Notification;
import de.lanbera.airiddriverandroid.ble.Response2;
import de.lanbera.airiddriverandroid.ble.ResponseStatus;
import de.lanbera.airiddriverandroid.ble.RpcConnection;
import de.lanbera.airiddriverandroid.logger.LogUtil;
import de.lanbera.airiddriverandroid.ota.UpdateStateListener;
import de.lanbera.airiddriverandroid.ota.Updater;
import de.lanbera.airiddriverandroid.ota.Version;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CardNotPresentException;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminal;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AirIdCardTerminal extends CardTerminal implements ConnectionListener {

    private static final String TAG = AirIdCardTerminal.class.getSimpleName();
    /**
     * Chunk size for flash writes in transmitFirmware: a 1026-byte image plus its 4-byte length
     * prefix (1030 bytes) goes out as two full 512-byte blocks followed by a 6-byte tail.
     */
    private static final short WRITE_BLOCK_SIZE = 512;
    private final Context context;
    private final ExecutorService executor;
    private final BluetoothDevice device;
    private final RpcConnection link;
    private final String deviceAddress;
    private final String deviceName;
    /**
     * Monitor that waitForCardPresence waits on; setCardStatus and a forced handleDisconnect
     * notify it.
     */
    private final Object cardStatusLock = new Object();
    /**
     * Monitor that waitForConnection waits on; it is notified when the setup series ends, on
     * onConnectionFailed and on a forced handleDisconnect.
     */
    private final Object connectionLock = new Object();
    /**
     * Once true, waitForConnection stops waiting and throws; it is set by onConnectionFailed and
     * by a forced disconnect that happens before setup finished.
     */
    private boolean connectionFailed = false;
    private AirIdCardTerminalListener listener = null;
    private final AirIdSettings settings;
    private final WorkingTimeRanges workingTimeRanges;
    /**
     * Set by onConnected; the setup series clears it before running, so a second runner
     * (initializeSession or the EncryptionSwitched task) that then sees false skips the series.
     */
    private boolean encryptionPending;
    /**
     * Becomes true only at the end of the setup series and false on a forced disconnect;
     * isCardPresent and both wait methods depend on it.
     */
    private boolean connected;
    /**
     * AES key that encrypts stored LTKs; it comes either from setPreferenceKey or from the Android
     * KeyStore through initKeyStore.
     */
    private SecretKey preferenceKey;
    /**
     * Guards preferenceKey and keyStore while they are being set up.
     */
    private final Object preferenceLock;
    private Cipher encryptCipher;
    private KeyStore keyStore;
    private Cipher decryptCipher;

    /**
     * The single open card, if any; it is cleared on a removal notification, on disconnect, or
     * when connect asks for another protocol.
     */
    private AirIdCard cardSession;

    private CardStatus cardStatus = CardStatus.Out;
    /**
     * The -1 values mean "not reported yet"; setTerminalListener forwards them as they are.
     */
    private byte batteryLevel = -1;
    private AirIdSettings.Encryption encryption = AirIdSettings.Encryption.AES128;
    private DeviceDescriptor descriptor = null;
    private short usbCableStatus = -1;
    private short signalStrength = -1;
    /**
     * Bonded-device count taken from the device's first response byte; it need not equal
     * bondedDevices.size().
     */
    private int bondedCount = -1;
    /**
     * Maps the device's own bond index to a device name; removeBondedDevice relies on these keys.
     */
    private SparseArray<String> bondedDevices = new SparseArray<>();

    /**
     * Null until queryUpdatable has run and reset to null on disconnect; isUpdatable treats null
     * as false.
     */
    private Boolean updatable = null;

    /**
     * Holds the command size first and the response size second; these defaults apply until
     * readMaxBufferSize gets a reported buffer size.
     */
    private int[] apduSizes = new int[]{266, 258};
    /**
     * Static, so the value set through any instance selects the SharedPreferences package for
     * every terminal; saveLtk and loadLtk fall back to the context's package when it is null.
     */
    private static String packageName;

    /**
     * Builds the RpcConnection with this object as its listener, so link callbacks arrive here;
     * the three-thread pool runs the setup series off the callback thread.
     */
    protected AirIdCardTerminal(Context context, BluetoothDevice bluetoothDevice) {
        this.context = context;
        this.device = bluetoothDevice;
        this.deviceName = bluetoothDevice.getName();
        this.deviceAddress = bluetoothDevice.getAddress();
        this.link = new RpcConnection(context, bluetoothDevice, this);
        this.executor = Executors.newFixedThreadPool(3);
        this.settings = new AirIdSettings(this);
        this.workingTimeRanges = new WorkingTimeRanges(this);
        this.preferenceLock = new Object();
    }

    /**
     * Returns true only if the command succeeds and workingTimeRanges accepts the returned bytes.
     */
    private boolean receiveWorkingTimeRanges() {
        final Response2 response = sendCommand(Command.GetWorkingTimeRanges);
        return null != response && ResponseStatus.Success == response.status
                && workingTimeRanges.parse(response.data);
    }

    /**
     * Sends the phone's Build.MODEL, encoded with the platform default charset, as the mobile
     * device name.
     */
    private boolean sendComputerName() {
        Response2 response = sendCommand(Command.SetMobDeviceName, getDeviceModel().getBytes());
        return response != null && response.status == ResponseStatus.Success;
    }

    /**
     * Collects the protocols offered in the interface bytes of an ATR; defaults to T=0.
     */
    public static List<String> readProtocols(byte[] atr) {
        // c names the interface byte (TA, TB, TC or TD) that index i is thought to hold, and p
        // holds the remaining presence bits from T0 or the last TD byte.
        char c = 'A';
        List<String> protocols = new LinkedList<>();
        if (atr == null) {
            return protocols;
        }

        boolean end = false;
        // Index 0 (TS) is skipped; index 1 is T0, and its value shifted right by four gives the
        // presence bits for TA1 to TD1.
        for (int i = 0, p = 0; i < atr.length && !end; i++) {
            if (i == 0) {
                continue;
            }
            if (i == 1) {
                p = atr[i] >> 4;
                c = 'A';
                continue;
            }
            // Skips absent interface bytes by moving c forward one letter per shift; if no bits
            // remain, i is stepped back and the scan ends.
            while (((p & 0x01) == 0) && (p != 0)) {
                c++;
                p = p >> 1;
                if (p == 0) {
                    i--;
                    end = true;
                }
            }

            if (p == 0) {
                continue;
            }

            // Clears the bit for the current byte, so the next byte starts by shifting to the next
            // present letter.
            p = p & 0x0e;

            // Trace for ATR 3B 80 01: T0 is 0x80, a negative byte, so the shift gives -8. Three
            // shifts move c from A to D with p becoming -1, so byte 0x01 is read as TD1. Its low
            // nibble 1 gives 1<<1 = 0x02, which adds T=1.
            switch (c) {
                case 'D':
                    // Only protocol numbers 0 and 1 are recognized; other values in TD add
                    // nothing.
                    switch (1 << (atr[i] & 0x0F)) {
                        case 0x01:
                            if (!protocols.contains("T=0"))
                                protocols.add("T=0");
                            break;
                        case 0x02:
                            if (!protocols.contains("T=1"))
                                protocols.add("T=1");
                            break;
                    }
                    break;
                default:
                    continue;
            }
            // After a TD byte, its high nibble starts the presence bits of the next TA to TD
            // group.
            c = 'A';
            p = atr[i] >> 4;

        }

        // A null ATR, one without TD bytes, or one naming only other protocols is reported as T=0.
        if (protocols.isEmpty()) {
            protocols.add("T=0");
        }

        return protocols;
    }

    private boolean repeatUsbCableStatus() {
        // The result only tells whether the control request went out; USB status values reach
        // setUsbCableStatus through onNotification.
        return getLink().indicate(ControlRequest.RepeatUsbCableStatus);
    }

    private boolean sendLocalTime() {
        final Calendar c = Calendar.getInstance();
        // Counts minutes since Sunday 00:00, since DAY_OF_WEEK is 1 for Sunday. Monday 10:30 gives
        // 1440 + 630 = 2070 = 0x0816, sent low byte first as 0x16, 0x08; the maximum, 10079, fits
        // in two bytes.
        int minutes = (c.get(Calendar.DAY_OF_WEEK) - 1) * 24 * 60 + c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        final byte[] arguments = new byte[]{(byte) (minutes & 0xff), (byte) ((minutes >> 8) & 0xff)};
        final Response2 response = sendCommand(Command.SetLocalTime, arguments);
        return response != null && response.status == ResponseStatus.Success;
    }

    @Override
    public synchronized Card connect(String protocol) throws CardException {
        // Only T=0, T=1, T=CL and * are accepted; anything else, including null, throws
        // IllegalArgumentException.
        if (protocol == null || !(protocol.equals("T=0") || protocol.equals("T=1") || protocol.equals("T=CL") || protocol.equals("*")))
            throw new IllegalArgumentException();

        // A session that was already disconnected is dropped so a new one can be created.
        if (null != cardSession) {
            if (cardSession.isDisconnected()) {
                cardSession = null;
            } else {
                Log.w(TAG, "Connecting to card while already connected. No guarantee this works in future");
            }
        }

        if (!isCardPresent()) {
            throw new CardNotPresentException("No card");
        }

        // A different protocol needs a new session: the old one is disconnected with reset, and
        // the finally block clears the field even if disconnect throws.
        if (null != cardSession && !protocol.equals(cardSession.getProtocol())) {
            try {
                cardSession.disconnect(true);
            } finally {
                cardSession = null;
            }
        }
        if (null != cardSession) {
            return cardSession;
        }
        // A fresh AirIdCard is created only when the link connects; otherwise the terminal counts
        // as released.
        if (getLink().connect()) {
            cardSession = new AirIdCard(this, protocol);
            return cardSession;
        } else {
            throw new CardException("Terminal released");
        }

    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the link when the object is collected; a failure in super.finalize is logged,
        // not rethrown.
        try {
            release();
        } finally {
            try {
                super.finalize();
            } catch (final Throwable e) {
                LogUtil.L.warn(TAG, "finalize", device, "exception in super.finalize", e);
            }
        }
    }

    public String getAddress() {
        return deviceAddress;
    }

    public int getApduCommandSize() {
        return apduSizes[0];
    }

    public int getApduResponseSize() {
        return apduSizes[1];
    }

    public Context getContext() {
        return context;
    }

    public DeviceDescriptor getDescriptor() {
        // Fetches the descriptor on first use; if the fetch fails this returns null and the next
        // call tries again.
        if (null == descriptor) {
            receiveDeviceDescriptor();
        }
        return descriptor;
    }

    public Version getFirmware() {
        return new Version(getDescriptor().getFirmware());
    }

    @Override
    public String getName() {
        // Uses "AirID " plus the Bluetooth address when the device reports no name.
        return null != deviceName ? deviceName : "AirID " + getAddress();
    }

    public AirIdSettings getSettings() {
        return settings;
    }

    public WorkingTimeRanges getWorkingTimeRanges() {
        return workingTimeRanges;
    }

    @Override
    public synchronized boolean isCardPresent() throws CardException {
        // Throws if the link cannot connect; before the setup series finishes, connected is false,
        // so this returns false even if a card is inserted.
        if (getLink().connect()) {
            return connected && getCardStatus().isPresent();
        } else {
            throw new CardException("Terminal released");
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized boolean isPaired() {
        // Looks for this device in the default adapter's bonded set.
        return BluetoothAdapter.getDefaultAdapter().getBondedDevices()
                .contains(device);
    }

    public boolean isReleased() {
        return getLink().isClosed();
    }

    public boolean isUpdatable() {
        // Null, meaning not queried yet, counts as not updatable.
        return null != updatable && updatable;
    }

    @Override
    public synchronized void onConnected() {
        LogUtil.L.info(TAG, "onConnected", device, "Connected");
        // Marks the setup series as pending and resets the local encryption state to AES256 before
        // handing setup to the executor.
        encryptionPending = true;

        setEncryption(AirIdSettings.Encryption.AES256);

        initializeSession();
    }


    @Override
    public synchronized void onDisconnected() {
        LogUtil.L.info(TAG, "onDisconnected", device, "Disconnected");
        // Treats the link loss as a forced disconnect of the current card session, then forgets
        // whether the device is updatable.
        handleDisconnect(cardSession, true);
        updatable = null;
    }

    @Override
    public void onError(String message) {
        // Reads the listener once into a local, so the null check and the call use the same
        // reference.
        AirIdCardTerminalListener listener = this.listener;
        if (listener != null) {
            listener.onError(message);
        }
    }

    @Override
    public void onExchangingKeys() {
        AirIdCardTerminalListener listener = this.listener;
        if (listener != null) {
            listener.onExchangingKeys();
        }
    }

    @Override
    public synchronized void onKeyUpdated(byte[] encryptionKey) {
        // A null key deletes the stored LTK for this device; any other key is encrypted and
        // stored.
        if (saveLtk(encryptionKey)) {
            LogUtil.L.info(TAG, "onKeyUpdated", device, "LTK is successfully " + (encryptionKey == null ? "deleted" : "stored"));
        } else {
            LogUtil.L.info(TAG, "onKeyUpdated", device, "Storing LTK is failed");
        }
    }

    @Override
    public void onKeysExchanged(boolean success) {
        AirIdCardTerminalListener listener = this.listener;
        if (listener != null) {
            listener.onKeysExchanged(success);
        }
    }

    @Override
    public void onConnectionFailed(int status) {
        // The flag is set before notify so the woken waitForConnection thread sees it and throws.
        connectionFailed = true;
        synchronized (connectionLock) {
            connectionLock.notify();
        }
    }

    @Override
    public synchronized void onNotification(
            Notification notification, byte argumentLow, byte argumentHigh
    ) {
        switch (notification) {
            case CardStatus:
                // If the card is reported gone, the open session is marked disconnected and
                // dropped so the next connect builds a new one.
                setCardStatus(CardStatus.parse(argumentLow));
                if (null != cardSession && !getCardStatus().isPresent()) {
                    cardSession.markDisconnected();
                    cardSession = null;
                }
                break;
            case SettingChanged:
                // A notification that encryption changed to AES128 is ignored; every other setting
                // change goes to AirIdSettings.
                if (argumentLow == AirIdSettings.SettingType.Encryption.getCode()
                        && argumentHigh == AirIdSettings.Encryption.AES128.toByte()) {
                    break;
                }
                getSettings().accept(argumentLow, argumentHigh);
                break;
            case EncryptionSwitched:
                // Records the new encryption mode, then runs the battery query and, if still
                // pending, the setup series on the executor so the notification thread is not
                // blocked by the commands.
                setEncryption(AirIdSettings.Encryption.parse(argumentLow));

                executor.submit(new Runnable() {
                    @Override
                    public void run() {

                        receiveBatteryLevel();

                        // The same series that initializeSession runs, without the updatable
                        // probe; each failed step is reported through onError and the next step
                        // still runs.
                        if (encryptionPending) {
                            encryptionPending = false;
                            readFlash(0x00, (short) 0x200);
                            if (!sendComputerName()) {
                                onError("Send computer name failed");
                            }
                            if (!sendLocalTime()) {
                                onError("Send current local time failed");
                            }
                            if (!receiveSettings()) {
                                onError("Receive settings failed");
                            }
                            if (!receiveBatteryLevel()) {
                                onError("Receive battery level failed");
                            }
                            if (!receiveDeviceDescriptor()) {
                                onError("Receive descriptor failed");
                            }
                            if (!receiveWorkingTimeRanges()) {
                                onError("Receive WorkingTimeRanges failed");
                            }
                            if (!repeatCardStatus()) {
                                onError("Receive card status failed");
                            }
                            if (!repeatUsbCableStatus()) {
                                onError("Receive USB cable status failed");
                            }
                            if (!receiveBondedDevices()) {
                                onError("Receive bonded devices failed");
                            }


                            readMaxBufferSize();
                            // Set after every step even if some failed, so a connected terminal
                            // may have partial data.
                            connected = true;
                            synchronized (connectionLock) {
                                connectionLock.notify();
                            }
                        }
                    }
                });
                break;
            case BatteryLevelChanged:
                setBatteryLevel(argumentLow);
                break;
            case UsbCableStatus:
                setUsbCableStatus(argumentLow);
                break;
            default:
                break;
        }
    }

    public synchronized void onResetKey() {
        // Deletes the stored LTK before telling the listener that the key was reset.
        saveLtk(null);
        listener.onResetKey();
    }

    @Override
    public synchronized void onRssiChanged(int rssi) {
        // Maps RSSI in dBm to a level from 0 to 4 in 10 dB steps; -65 gives 2, while exactly -50
        // gives 3 because each test is strict.
        if (rssi > -50) {
            setSignalStrength((short) 4);
        } else if (rssi > -60) {
            setSignalStrength((short) 3);
        } else if (rssi > -70) {
            setSignalStrength((short) 2);
        } else if (rssi > -80) {
            setSignalStrength((short) 1);
        } else {
            setSignalStrength((short) 0);
        }
    }

    @Override
    public void onSessionExchanged(int sessionStatus) {
        String session = "Unknown";
        // Status 1, 0 and -1 get their own log text; any other value is logged as "Unknown" and
        // still forwarded to the listener.
        switch (sessionStatus) {
            default:
                break;
            case 1:
                session = "Successfully negotiated";
                break;
            case 0:
                session = "Negotiation failed";
                break;
            case -1:
                session = "Advanced Session Key management is NOT supported";
                break;
        }
        LogUtil.L.info(TAG, "onSessionExchanged", device, "Session Key status: " + session);

        if (listener != null) listener.onSessionExchanged(sessionStatus);
    }

    @Override
    public void onSessionKey() {
        AirIdCardTerminalListener listener = this.listener;
        if (listener != null) {
            listener.onSessionKey();
        }
    }

    public synchronized void pairDevice() {
        link.bond();
    }

    public boolean readRemoteRssi() {
        return getLink().requestRssi();
    }

    public synchronized void release() {

        // Disconnects the card without reset and logs a failure rather than throwing, so the
        // executor and link are still shut down.
        if (null != cardSession) {
            try {
                cardSession.disconnect(false);
            } catch (CardException e) {
                LogUtil.L.warn(TAG, "release", device, "Exception while releasing", e);
            }
        }
        // Shutting down the executor makes a later initializeSession return without submitting
        // work; closing the link makes isReleased report true.
        executor.shutdown();
        getLink().close();
    }

    public boolean removeBondedDevice(String deviceName) {
        // The device removes by its own index, the key of the name, not by the name's position.
        final SparseArray<String> devices = bondedDevices;
        // Uses the last received list and only its first matching name; it returns false if the
        // name is not in the list.
        for (int i = 0; i < devices.size(); i++) {
            if (devices.valueAt(i).equals(deviceName)) {
                return removeBondedDeviceAt(devices.keyAt(i));
            }
        }
        return false;
    }

    public void setPackageName(String packageName) {
        // Changes a static field, so every terminal uses the new package for its stored keys.
        AirIdCardTerminal.packageName = packageName;
    }

    public synchronized boolean setPin(byte[] pin) {
        // Passes the PIN to BluetoothDevice.setPin for pairing.
        return device.setPin(pin);
    }

    public boolean setPreferenceKey(byte[] ltkPrefKey) {
        synchronized (preferenceLock) {
            // Requires exactly 32 bytes, an AES-256 key; other lengths are logged and rejected
            // without changing the current key.
            if (ltkPrefKey.length != 32) {
                LogUtil.L.error(TAG, "setPreferenceKey", "N/A", "N/A", "Preference Key is not set successfully, Please provide a 256 bit key");
                return false;
            } else {
                preferenceKey = new SecretKeySpec(ltkPrefKey, "AES");
                // With ciphers now present, saveLtk and loadLtk skip initKeyStore and use this
                // caller key instead of the KeyStore one.
                initCiphers();
                return true;
            }
        }
    }

    public synchronized void setTerminalListener(AirIdCardTerminalListener listener) {
        this.listener = listener;

        // Replays the cached state at once, so a new listener sees -1 values and a null descriptor
        // if nothing has arrived yet; the listener must not be null.
        this.listener.onBatteryLevelChanged(batteryLevel);
        this.listener.onDeviceDescriptorReceived(descriptor);
        this.listener.onSignalStrengthChanged(signalStrength);
        this.listener.onUsbCableStatusChanged(usbCableStatus);
        this.listener.onCardStatusChanged(getCardStatus());
        this.listener.onBondedDevicesChanged(bondedDevices, bondedCount);
    }

    public boolean transmitFirmware(byte[] firmware, Consumer<Float> progressCallback) {
        if (firmware == null) {
            LogUtil.L.error(TAG, "transmitFirmware", "N/A", "N/A", "Firmware file not found!");
            return false;
        }

        // Prepends the firmware length as four little-endian bytes: a 1000-byte image becomes 1004
        // bytes starting E8 03 00 00.
        int length = firmware.length + 4;
        byte[] writeData = new byte[length];
        System.arraycopy(firmware, 0, writeData, 4, firmware.length);

        writeData[0] = (byte) (firmware.length & 0xff);
        writeData[1] = (byte) ((firmware.length >> 8) & 0xff);
        writeData[2] = (byte) ((firmware.length >> 16) & 0xff);
        writeData[3] = (byte) ((firmware.length >> 24) & 0xff);

        // Writes full 512-byte blocks at offset i*512; with 1004 bytes this is one block followed
        // by a 492-byte tail at offset 512.
        for (int i = 0; i < length / WRITE_BLOCK_SIZE; i++) {
            if (!writeFlash(i * WRITE_BLOCK_SIZE, WRITE_BLOCK_SIZE, writeData)) {
                return false;
            }
            if (null != progressCallback) {
                // Progress counts full blocks only, so an image shorter than 508 bytes writes only
                // a tail and reports no progress.
                progressCallback.accept((float) (i + 1) / (length / WRITE_BLOCK_SIZE));
            }
            Log.i(TAG, "Transmitting Firmware [" + (i + 1) + "/" + (length / WRITE_BLOCK_SIZE) + "]");
        }

        if (length % WRITE_BLOCK_SIZE != 0) {
            // The remaining bytes go in one shorter block at the end of the full blocks.
            if (!writeFlash((length / WRITE_BLOCK_SIZE) * WRITE_BLOCK_SIZE, (short) (length % WRITE_BLOCK_SIZE), writeData)) {
                return false;
            }
        }

        // The bootloader request's outcome does not affect the return value.
        enterBootloaderMode();

        return true;
    }

    public synchronized void unpairDevice() {
        link.unbond();
    }

    public void update(UpdateStateListener listener) {
        // Both overloads hand this terminal to Updater, which drives the update.
        Updater.update(context, this, listener);
    }

    public void update(byte[] firmwareImage, String signature, final UpdateStateListener listener) {
        Updater.update(context, this, firmwareImage, signature, listener);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException {
        return waitForCardPresence(false, timeout);
    }

    public boolean waitForCardPresence(boolean present, long timeout) throws CardException {
        // Fails fast if the link cannot connect, has been closed (released) or is disconnected.
        if (!getLink().connect()) {
            throw new CardException("Terminal released");
        }

        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must not be negative");
        }

        if (getLink().isClosed()) {
            throw new CardException("Terminal released");
        } else if (getLink().isDisconnected()) {
            throw new CardException("Terminal closed");
        }

        // A zero timeout waits until the status matches or the connection is lost.
        if (0 == timeout) {
            while (connected && getCardStatus().isPresent() != present) {
                synchronized (cardStatusLock) {
                    try {
                        // checked again under the lock, so a change notified before the wait is not missed
                        if (connected && getCardStatus().isPresent() != present) cardStatusLock.wait();
                    } catch (InterruptedException e) {
                        LogUtil.L.info(TAG, "waitForCardPresence", device, e.getMessage());
                    }
                }
            }

        } else if (connected && getCardStatus().isPresent() != present) {
            // Waits in slices up to the deadline; the wait is at least 1 ms because wait(0) would
            // block with no timeout.
            final long endTime = System.currentTimeMillis() + timeout;
            while (connected && getCardStatus().isPresent() != present
                    && endTime > System.currentTimeMillis()) {
                synchronized (cardStatusLock) {
                    try {
                        cardStatusLock.wait(Math.max(1, endTime - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        LogUtil.L.info(TAG, "waitForCardPresence", device, e.getMessage());
                    }
                }
                Thread.yield();
            }
        }

        // Losing the connection is an error only when waiting for a card to arrive; a wait for
        // removal just returns the comparison.
        if (present && !connected) {
            throw new CardException("Connection lost");
        }

        return getCardStatus().isPresent() == present;
    }

    @Override
    public boolean waitForCardPresent(long timeout) throws CardException {
        return waitForCardPresence(true, timeout);
    }

    public boolean waitForConnection(long timeout) throws CardException {
        if (!getLink().connect()) {
            throw new CardException("Terminal released");
        }

        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must not be negative");
        }

        // Zero waits with no limit until setup completes or fails; otherwise the wait ends at the
        // deadline, and a timeout returns false.
        if (0 == timeout) {
            while (!connected && !connectionFailed) {
                synchronized (connectionLock) {
                    try {
                        // checked again under the lock, so a notify before the wait is not missed
                        if (!connected && !connectionFailed) connectionLock.wait();
                    } catch (InterruptedException e) {
                        LogUtil.L.info(TAG, "waitForConnection", device, e.getMessage());
                    }
                }
            }
        } else if (!connected) {
            final long endTime = System.currentTimeMillis() + timeout;
            while (!connected && !connectionFailed && endTime > System.currentTimeMillis()) {
                synchronized (connectionLock) {
                    try {
                        connectionLock.wait(Math.max(1, endTime - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        LogUtil.L.info(TAG, "waitForConnection", device, e.getMessage());
                    }
                }
                Thread.yield();
            }
        }

        // Failure wins even if connected became true as well.
        if (connectionFailed) {
            throw new CardException("Connection Error");
        }

        return connected;
    }

    private void enterBootloaderMode() {
        // Argument 1 asks the device to enter its bootloader; if the device reports the command as
        // unknown, ForceBootMode is indicated instead, and a null response does nothing.
        final Response2 response = sendCommand(Command.GotoBootloaderMode, (byte) 1);
        if (null != response) {
            switch (response.status) {
                case UnknownMethod:
                    getLink().indicate(ControlRequest.ForceBootMode);
                    break;
                default:
                    break;
            }
        }
    }

    private CardStatus getCardStatus() {
        return cardStatus;
    }

    private String getDeviceModel() {
        return Build.MODEL;
    }

    private void initKeyStore() {
        synchronized (preferenceLock) {
            try {
                // The KeyStore is loaded with no parameters; a failure is only logged before the
                // key lookup still runs.
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
            } catch (Throwable t) {
                LogUtil.L.error(TAG, "initKeyStore", "N/A", "N/A", "Preference key Store init failed with error:" + t);
            }
            // The alias passed for the key is the same string as the keystore provider name.
            preferenceKey = getPreferenceKey("AndroidKeyStore");
        }
    }

    private synchronized void initializeSession() {
        // After release the executor is shut down, so nothing is submitted.
        if (executor.isShutdown()) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {

                // Holds the link's monitor so the session check and setSessionKey form one step
                // for any other code locking the link.
                synchronized (getLink()) {
                    if (!getLink().hasSession()) {
                        // LTKs are 32 bytes; loadLtk fills this array only if a stored key of
                        // exactly that length decrypts.
                        byte[] key = new byte[32];
                        boolean loaded = loadLtk(key);
                        if (loaded) {
                            LogUtil.L.info(TAG, "onNotification", device, "LTK is successfully retrieved");
                            getLink().setSessionKey(key);
                        } else {
                            LogUtil.L.info(TAG, "onNotification", device, "Retrieving LTK is failed, requesting LTK exchange again");
                        }
                    }
                }

                receiveBatteryLevel();

                if (encryptionPending) {
                    encryptionPending = false;
                    readFlash(0x00, (short) 0x200);
                    if (!sendComputerName()) {
                        onError("Send computer name failed");
                    }
                    if (!sendLocalTime()) {
                        onError("Send current local time failed");
                    }
                    if (!receiveSettings()) {
                        onError("Receive settings failed");
                    }
                    if (!receiveBatteryLevel()) {
                        onError("Receive battery level failed");
                    }
                    if (!receiveDeviceDescriptor()) {
                        onError("Receive descriptor failed");
                    }
                    if (!receiveWorkingTimeRanges()) {
                        onError("Receive WorkingTimeRanges failed");
                    }
                    if (!repeatCardStatus()) {
                        onError("Receive card status failed");
                    }
                    if (!repeatUsbCableStatus()) {
                        onError("Receive USB cable status failed");
                    }
                    if (!receiveBondedDevices()) {
                        onError("Receive bonded devices failed");
                    }
                    // Not part of the EncryptionSwitched version of this series; queryUpdatable
                    // always returns true, so this error is never raised.
                    if (!queryUpdatable()) {
                        onError("Receive isUpdateable");
                    }
                    readMaxBufferSize();
                    connected = true;
                    synchronized (connectionLock) {
                        connectionLock.notify();
                    }
                }
            }
        });
    }

    private void readMaxBufferSize() {
        final Response2 response = sendCommand(Command.GetMaxBufferSize);
        if (response != null && response.status == ResponseStatus.Success && response.data.length == 2) {
            // little-endian unsigned 16-bit buffer size
            final int responseSize = (response.data[0] & 0xFF) | ((response.data[1] & 0xFF) << 8);
            // The command size is the buffer size minus 6 and the response size is the buffer size
            // minus 5: a reported 272 (bytes 10 01) gives 266 and 267; other response shapes keep
            // the old sizes.
            apduSizes = new int[]{responseSize - 6, responseSize - 5};
        }
    }

    private boolean receiveBatteryLevel() {
        final Response2 response = sendCommand(Command.GetBatteryLevel);
        // The response must carry exactly one byte, which is stored as the battery level.
        if (null != response && response.status == ResponseStatus.Success && 1 == response.data.length) {
            setBatteryLevel(response.data[0]);
            return true;
        }

        return false;
    }

    private boolean receiveBondedDevices() {
        final Response2 response = sendCommand(Command.GetBondedDevices);
        // Data layout is a count byte followed by records of bond index, name length and name
        // bytes.
        if (null == response || ResponseStatus.Success != response.status || 1 > response.data.length) {
            return false;
        }
        int bonded = response.data[0] & 0xff;
        SparseArray<String> bondedNames = new SparseArray<>();

        // A record needs at least its two header bytes; a single trailing byte is ignored. For 02
        // 00 03 61 62 63 01 00 the result is index 0 = "abc" and index 1 = "Unknown", with count
        // 2.
        for (int index = 1; index + 2 <= response.data.length; ) {
            int idx = response.data[index++] & 0xff;
            int nameLength = response.data[index++];
            int limit = index + nameLength;
            if (limit > response.data.length) {
                LogUtil.L.info(TAG, "receiveBondedDevices", device, "Invalid response data of RPC_METHOD_GET_BOND_IDX_PREFNAME_LIST");
                return false;
            }
            // Decodes the name with the platform default charset.
            String name = new String(Arrays.copyOfRange(response.data, index, limit));
            if (name.isEmpty()) {
                name = "Unknown";
            }
            bondedNames.put(idx, name);
            index = limit;
        }
        setBondedDevices(bondedNames, bonded);

        return true;
    }

    private boolean repeatCardStatus() {
        // Asks the device to resend the card status; the value itself arrives through
        // onNotification.
        return getLink().indicate(ControlRequest.RepeatCardStatus);
    }

    private boolean receiveDeviceDescriptor() {
        final Response2 response = sendCommand(Command.GetDeviceDescriptor);
        if (null != response && response.status == ResponseStatus.Success) {
            // A descriptor that fails to parse leaves the cached one unchanged and reports
            // failure.
            final DeviceDescriptor descriptor = DeviceDescriptor.parse(response.data);
            if (null != descriptor) {
                setDescriptor(descriptor);
                return true;
            }
        }

        return false;
    }

    private boolean queryUpdatable() {
        // Sends the flash-write command with no arguments as a probe: any answer other than
        // UnknownMethod counts as updatable, and no answer counts as not.
        final Response2 response = sendCommand(Command.WriteExternalFlash);
        updatable = null != response && ResponseStatus.UnknownMethod != response.status;
        return true;
    }

    private boolean receiveSettings() {
        final Response2 response = sendCommand(Command.GetSettings);
        if (null == response || response.status != ResponseStatus.Success) {
            return false;
        }

        // Settings come as (type, value) byte pairs; an odd trailing byte is ignored, so 5 bytes
        // yield two settings.
        for (int i = 0, count = response.data.length / 2; i < count; i++) {
            final int offset = i * 2;
            getSettings().accept(
                    response.data[offset],
                    response.data[offset + 1]
            );
        }

        return true;
    }

    RpcConnection getLink() {
        return link;
    }


    private synchronized void setUsbCableStatus(short usbCableStatus) {
        // Listeners hear only real changes; a repeated status is not forwarded.
        if (this.usbCableStatus != usbCableStatus) {
            this.usbCableStatus = usbCableStatus;
            if (null != listener) {
                listener.onUsbCableStatusChanged(usbCableStatus);
            }
        }
    }

    Response2 sendCommand(CommandCode commandCode, byte... arguments) {
        // Every device command goes through the link; a null result means no response.
        return getLink().sendCommand(commandCode, arguments);
    }

    synchronized void handleDisconnect(Card card, boolean force) {
        // Only the matching session is cleared; setting the status to Out also wakes card-presence
        // waiters.
        if (cardSession == card) {
            cardSession = null;
            setCardStatus(CardStatus.Out);
        }
        if (force) {
            setEncryption(AirIdSettings.Encryption.AES256);
            // A forced disconnect before setup finished counts as a failed connection, so
            // waitForConnection throws rather than just returning false.
            if (!connected) {
                connectionFailed = true;
            }
            connected = false;
            encryptionPending = false;
            // Flags are changed before the notify calls, so woken waiters see the new state and
            // leave their loops.
            synchronized (connectionLock) {
                connectionLock.notify();
            }
            synchronized (cardStatusLock) {
                cardStatusLock.notify();
            }
            getLink().disconnect();
        }
    }

    private boolean saveLtk(byte[] ltk) {
        try {
            if (encryptCipher == null) {
                initKeyStore();
                encryptCipher.init(Cipher.ENCRYPT_MODE, preferenceKey);
            }
            if (packageName == null) {
                packageName = context.getPackageName();
            } else {
                encryptCipher.init(Cipher.ENCRYPT_MODE, preferenceKey);
            }

            Context ctx = context.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE);
            // Keys live in the "AirIdKeys" preferences of the chosen package; the entry name is
            // the Base64 of the device address bytes.
            SharedPreferences.Editor edit = ctx.getSharedPreferences("AirIdKeys", Context.MODE_PRIVATE).edit();

            if (ltk == null) {
                edit.remove(Base64.encodeToString(deviceAddress.getBytes(), Base64.DEFAULT));
            } else {
                // GCM picks a fresh IV at init; it is stored as a 4-byte big-endian length
                // (ByteBuffer's default order), then the IV, then the ciphertext with its tag, all
                // Base64-encoded.
                byte[] encrypted = encryptCipher.doFinal(ltk);
                byte[] iv = encryptCipher.getIV();
                ByteBuffer buffer = ByteBuffer.allocate(4 + iv.length + encrypted.length);
                buffer.putInt(iv.length);
                buffer.put(iv);
                buffer.put(encrypted);
                byte[] cipherMessage = buffer.array();

                edit.putString(Base64.encodeToString(deviceAddress.getBytes(), Base64.DEFAULT), Base64.encodeToString(cipherMessage, Base64.DEFAULT));
                LogUtil.L.info(TAG, "saveLTK", device, "*** LTK is stored in the package name: " + packageName + " ***");
            }
            // Returns the commit result, so a failed write reports false.
            return edit.commit();
        } catch (PackageManager.NameNotFoundException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException e) {
            LogUtil.L.info(TAG, "saveLTK", device, e.getMessage());
            return false;
        }
    }

    private boolean removeBondedDeviceAt(int idx) {
        // The bond index is sent as a single byte.
        final Response2 response = sendCommand(Command.RemoveBondedDeviceByIndex, (byte) idx);
        return response != null && response.status == ResponseStatus.Success;

    }

    private synchronized void setCardStatus(CardStatus cardStatus) {
        if (this.cardStatus != cardStatus) {
            this.cardStatus = cardStatus;
            // Wakes one thread blocked in waitForCardPresence so it rechecks the new status.
            synchronized (cardStatusLock) {
                cardStatusLock.notify();
            }
            if (listener != null) {
                listener.onCardStatusChanged(this.cardStatus);
            }
        }
    }

    private synchronized void setBatteryLevel(byte batteryLevel) {
        if (this.batteryLevel != batteryLevel) {
            this.batteryLevel = batteryLevel;
            if (listener != null) {
                listener.onBatteryLevelChanged(batteryLevel);
            }
        }
    }

    private synchronized void setEncryption(AirIdSettings.Encryption encryption) {
        if (this.encryption != encryption) {
            this.encryption = encryption;
            if (listener != null) {
                listener.onEncryptionStatusChanged(encryption);
            }
        }
    }

    private synchronized void setDescriptor(DeviceDescriptor deviceDescriptor) {
        // Unlike the other setters, this notifies the listener even when the descriptor is
        // unchanged.
        descriptor = deviceDescriptor;
        if (listener != null) {
            listener.onDeviceDescriptorReceived(deviceDescriptor);
        }
    }

    private synchronized void setSignalStrength(short signalStrength) {
        if (this.signalStrength != signalStrength) {
            this.signalStrength = signalStrength;
            if (listener != null) {
                listener.onSignalStrengthChanged(this.signalStrength);
            }

        }
    }

    private synchronized void setBondedDevices(SparseArray<String> bondedDeviceList, int count) {
        // Replaces the whole map, so removeBondedDevice always searches the newest list.
        this.bondedDevices = bondedDeviceList;
        this.bondedCount = count;
        if (listener != null) {
            listener.onBondedDevicesChanged(this.bondedDevices, this.bondedCount);
        }
    }

    private boolean loadLtk(byte[] value) {
        try {

            if (decryptCipher == null) {
                initKeyStore();
            }
            if (packageName == null) {
                packageName = context.getPackageName();
            }

            Context ctx = context.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
            SharedPreferences pref = ctx.getSharedPreferences("AirIdKeys", Context.MODE_PRIVATE);
            String storedStr = pref.getString(Base64.encodeToString(deviceAddress.getBytes(), Base64.DEFAULT), null);
            if (storedStr != null) {
                ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(storedStr, Base64.DEFAULT));
                int ivLength = buffer.getInt();
                // Accepts IV lengths from 12 to 15 bytes and rejects the rest before reading
                // further.
                if (ivLength < 12 || ivLength >= 16) {
                    throw new IllegalArgumentException("invalid iv length");
                }
                byte[] iv = new byte[ivLength];
                buffer.get(iv);
                byte[] cipherMessage = new byte[buffer.remaining()];
                buffer.get(cipherMessage);
                // The tag length of 128 bits is the GCM default that saveLtk's cipher used when
                // encrypting.
                final GCMParameterSpec params = new GCMParameterSpec(128, iv);
                decryptCipher.init(Cipher.DECRYPT_MODE, preferenceKey, params);
                byte[] plainMessage = decryptCipher.doFinal(cipherMessage);
                // The plaintext must match the caller's buffer length (32 in initializeSession); a
                // mismatch returns false and leaves the buffer untouched.
                if (plainMessage.length != value.length) {
                    LogUtil.L.warn(TAG, "loadLTK", device, "Loaded LTK with invalid length: " + plainMessage.length);
                    return false;
                }
                System.arraycopy(plainMessage, 0, value, 0, plainMessage.length);
                LogUtil.L.info(TAG, "loadLTK", device, "*** LTK is loaded from the package name: " + packageName + "***");
                return true;
            }
        } catch (PackageManager.NameNotFoundException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            LogUtil.L.info(TAG, "loadLTK", device, e.getMessage());
        }
        // Reached when no entry exists for this device or decryption fails.
        return false;
    }

    private void initCiphers() {
        try {
            // Separate cipher objects, so initializing one for encryption does not disturb the
            // other for decryption.
            encryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
            decryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
        } catch (Throwable t) {
            LogUtil.L.error(TAG, "setPreferenceKey", "N/A", "N/A", "Exception while get AES cipher:" + t);
        }
    }

    private SecretKey getPreferenceKey(final String keyAlias) {
        try {
            initCiphers();
            // On first use this creates an AES key inside the Android KeyStore for GCM without
            // padding; later calls return the stored entry. Any error is logged and null is
            // returned.
            if (keyStore.getEntry(keyAlias, null) == null) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                KeyGenParameterSpec enSpec =
                        new KeyGenParameterSpec.Builder(keyAlias,
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build();

                keyGenerator.init(enSpec);
                LogUtil.L.debug(TAG, "getPreferenceKey", "N/A", "N/A", "Preference key is generated successfully");
                return keyGenerator.generateKey();
            } else {
                KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(keyAlias, null);
                LogUtil.L.debug(TAG, "getPreferenceKey", "N/A", "N/A", "Preference key is retrieved successfully");
                return secretKeyEntry.getSecretKey();
            }
        } catch (Throwable cause) {
            LogUtil.L.error(TAG, "getPreferenceKey", "N/A", "N/A", "Preference key: secretkey Error: " + cause);
        }
        return null;
    }

    /**
     * Writes a block of firmware to the memory of the device
     */
    private boolean writeFlash(int startAddress, short blockSize, byte[] writeData) {
        // Arguments are a 6-byte header followed by the data: the address as four little-endian
        // bytes, then the size as two. The second block uses 00 02 00 00 and 00 02.
        byte[] arguments = new byte[6 + blockSize];

        // startAddress is also the offset into writeData, so the device address matches the
        // position in the length-prefixed image.
        System.arraycopy(writeData, startAddress, arguments, 6, blockSize);

        arguments[0] = (byte) (startAddress & 0xff);
        arguments[1] = (byte) ((startAddress >> 8) & 0xff);
        arguments[2] = (byte) ((startAddress >> 16) & 0xff);
        arguments[3] = (byte) ((startAddress >> 24) & 0xff);
        arguments[4] = (byte) (blockSize & 0xff);
        arguments[5] = (byte) ((blockSize >> 8) & 0xff);

        final Response2 response = sendCommand(Command.WriteExternalFlash, arguments);

        return null != response && ResponseStatus.Success == response.status;
    }

    private byte[] readFlash(int startAddress, short blockSize) {
        // Same 6-byte address and size header as writeFlash, without data; returns the device's
        // bytes, or null on any failure.
        final byte[] buffer = new byte[6];
        buffer[0] = (byte) (startAddress & 0xff);
        buffer[1] = (byte) ((startAddress >> 8) & 0xff);
        buffer[2] = (byte) ((startAddress >> 16) & 0xff);
        buffer[3] = (byte) ((startAddress >> 24) & 0xff);
        buffer[4] = (byte) (blockSize & 0xff);
        buffer[5] = (byte) ((blockSize >> 8) & 0xff);

        final Response2 response = sendCommand(Command.ReadExternalFlash, buffer);
        if (null != response && ResponseStatus.Success == response.status) {
            return response.data;
        }

        return null;
    }


}
