/*
 * Runs a request/response protocol over a BLE GATT connection to a card-reader device, with
 * optional encryption. A blocking transmit() builds a request, maybe encrypts it, and picks one of
 * three write paths. Two paths send 20-byte-or-larger chunks on the transmit characteristics; the
 * third sends a prepared size followed by input chunks. The reply arrives as numbered Output2
 * notifications collected in a packet map. transmit() then spin-waits on the shared TransferState
 * until pollResponse() has rebuilt the reply or the transfer fails or times out. indicate() sends
 * control writes the same way under its own state, and the session key is negotiated on demand
 * before encrypted requests.
 */
package de.lanbera.airiddriverandroid.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import de.lanbera.airiddriverandroid.CardStatus;
import de.lanbera.airiddriverandroid.crypto.Crypter;
import de.lanbera.airiddriverandroid.crypto.LtkCipher;
import de.lanbera.airiddriverandroid.crypto.SessionCipher;
import de.lanbera.airiddriverandroid.logger.LogUtil;

import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import no.nordicsemi.android.ble.PhyRequest;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RpcConnection {

    public static final UUID SERVICE_UUID = UUID.fromString("723E2EE5-F0AA-4F13-A557-6B3F0E916803");

    private static final String TAG = "k";

    private final ConnectionListener listener;
    private final Context context;
    private final BluetoothDevice device;

    private final AirIdBleManager gatt;

    /**
     * TransferState is written by GATT callbacks on other threads and polled by the waiting
     * transmit() loop; READY and FAILED end a wait, and WAIT_FOR_RESPONSE starts the response
     * timer.
     */
    enum TransferState { READY, WRITE_TRANSMIT, WRITE_PREPARE, WRITE_INPUT, READ_PROCESS2, WAIT_FOR_RESPONSE, FAILED }
    enum IndicationState { READY, WRITE_INDICATION, FAILED }

    /**
     * RESPONSE_TIMEOUT bounds both the write phase and, separately, the wait after the writes are
     * done; INDICATION_TIMEOUT bounds a single indication write.
     */
    private final static int RESPONSE_TIMEOUT = 60000; // 60 secs
    private final static int INDICATION_TIMEOUT = 10000; // 10 secs

    private IndicationState indicationState;
    private final Object indicationLock;
    private String failureReason;
    private boolean closed;

    private TransferState state;
    private String errorMessage;
    /**
     * Index into pendingData of the next byte to send on the input characteristic during a
     * prepared write.
     */
    private int inputOffset;
    private byte[] pendingData;

    private final Object packetLock;
    /**
     * Reply fragments keyed by the sequence byte of each Output2 notification, with the sequence
     * byte removed; guarded by packetLock because notifications and the polling thread both touch
     * it.
     */
    private final SparseArray<byte[]> packets;
    private int packetCount;
    private int totalSize;
    private int packetLength;
    private int lastPacketSize;

    /**
     * Volatile because notification callbacks set it while a transmit() loop on another thread
     * reads it to abort SCard requests once the card is gone.
     */
    private volatile boolean cardPresent;
    /**
     * Chunk size for outgoing writes; starts at 20 and only ever grows to the longest Output2
     * notification seen.
     */
    private int mtu = 20;

    /**
     * Null means no encryption; an LtkCipher means only the long-term key is in place; a
     * SessionCipher means a negotiated session.
     */
    private Crypter session;

    static {
        // Replaces whatever provider is registered under the name "BC" with a fresh
        // BouncyCastleProvider at class load, so later "BC" lookups resolve to this library.
        Security.removeProvider("BC");
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * GATT events are forwarded either to the packet and notification handlers or straight to the
     * listener. The receiver registered here stays registered until close().
     */
    public RpcConnection(Context context, BluetoothDevice device, ConnectionListener listener) {
        this.context = context;
        this.device = device;
        this.listener = listener;
        indicationLock = new Object();
        gatt = new AirIdBleManager(context) {

            @Override
            protected void onNotification(byte[] data) {
                handleNotification(data);
            }

            @Override
            protected void onOutput2(byte[] data) {
                handleOutput2Changed(data);
            }

            @Override
            protected void onDisconnected() {
                listener.onDisconnected();
            }

            @Override
            protected void onEnableFailed(int error) {
                listener.onConnectionFailed(error);
            }

            @Override
            protected void onRssiRead(int rssi) {
                listener.onRssiChanged(rssi);
            }

            @Override
            protected void onDeviceReady2() {
                listener.onConnected();
            }
        };
        indicationState = IndicationState.READY;
        state = TransferState.READY;
        packetLock = new Object();
        packets = new SparseArray<>();

        this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Reports a disconnect as soon as the Bluetooth adapter turns off or begins turning off,
     * independent of any GATT disconnect callback.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = BluetoothAdapter.getDefaultAdapter().getState();
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    RpcConnection.this.listener.onDisconnected();
                }
            }
        }
    };

    /**
     * Brackets the long-term key exchange with listener calls: onExchangingKeys first, then
     * onKeysExchanged(true) or (false), and the failure is rethrown to the caller.
     */
    private Crypter exchangeKeys() throws GeneralSecurityException {
        try {
            listener.onExchangingKeys();
            Crypter crypter = LtkCipher.exchangeLtk(this);
            listener.onKeysExchanged(true);
            return crypter;
        } catch (GeneralSecurityException e) {
            listener.onKeysExchanged(false);
            throw e;
        }
    }

    /**
     * One step of a prepared write: sends the next chunk of at most mtu bytes from pendingData,
     * and each successful write starts a new thread for the following step. Example: 45 bytes with
     * mtu 20 go out as 20, 20 and 5 bytes. Only the WRITE_PREPARE and WRITE_INPUT states are
     * accepted; any other state fails the transfer.
     */
    private void writeNextInputPacket(){
        if (!((state == TransferState.WRITE_PREPARE) || (state == TransferState.WRITE_INPUT))) {
            setErrorMessage("Invalid state " + state + " on write next input packet entry");
            return;
        }

        if (inputOffset < pendingData.length) {
            // Write next input data packet.
            int actualLength = Math.min(pendingData.length - inputOffset, mtu);
            final byte[] data = Arrays.copyOfRange(pendingData, inputOffset, inputOffset + actualLength);
            // set before the write, whose callback may run first
            inputOffset = inputOffset + actualLength;
            state = TransferState.WRITE_INPUT;

            gatt.writeInput(data)
                    .done(device -> {
                        // Continue sending input data packets.
                        new Thread(this::writeNextInputPacket).start();
                    })
                    .fail((device, status) ->
                            setErrorMessage("Write Input characteristic returns error " + status))
                    .enqueue();
        } else {
            // The whole transmit PDU is transmitted. Read the CCID process PDU information.
            state = TransferState.READ_PROCESS2;
            // Once every byte is written, the Process2 read supplies the reply header;
            // handleProcess2Read then moves the state to WAIT_FOR_RESPONSE.
            gatt.readProcess2()
                    .with((device, data) -> handleProcess2Read(data.getValue()))
                    .fail((device, status) ->
                            setErrorMessage("Read Process2 characteristic failed: " + status))
                    .enqueue();
        }
    }

    /**
     * Returns the DeviceState payload, or an empty array when there is no reply or the status is
     * not Success; indicate() relies on indexing into it.
     */
    public byte[] readDeviceState() {
        Response2 r = sendCommand(Command.DeviceState);

        if (r != null && r.status == ResponseStatus.Success) {
            return r.data;
        } else {
            return new byte[0];
        }
    }

    private boolean connecting = false;
    /**
     * Returns true while a connect request has been queued and the connection is not closed. A
     * thrown enqueue clears the flag, so the next call can retry.
     */
    public synchronized boolean connect() {
        if (!connecting && !closed) {
            try {
                connecting = true;
                gatt.connect(device)
                        .usePreferredPhy(PhyRequest.PHY_LE_2M_MASK)
                        .enqueue();
            } catch (Exception e) {
                connecting = false;
            }
        }
        return connecting && !closed;
    }

    /**
     * Closes the connection when it is collected so the broadcast receiver and GATT resources are
     * released. A failure in the superclass finalizer is only logged.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            try {
                super.finalize();
            } catch (Throwable t) {
                LogUtil.L.error(TAG, "finalize", device, "exception in super.finalize ", t);
            }
        }
    }

    public boolean isCardPresent() {
        return cardPresent;
    }

    public boolean isDisconnected() {
        return !gatt.isConnected();
    }

    public boolean hasSession() {
        return this.session != null;
    }

    boolean hasLongTermKey() {
        return this.session instanceof LtkCipher;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Only a SessionCipher counts as an established session; an LtkCipher alone returns false here
     * but true from hasLongTermKey().
     */
    boolean hasEstablishedSession() {
        return this.session instanceof SessionCipher;
    }

    public void bond() {
        gatt.bondInsecure();
    }

    public synchronized boolean requestRssi() {
        gatt.requestRssi();
        return true;
    }

    /**
     * Disconnect runs on every call, but the GATT close and receiver unregistration happen only
     * once, because closed is set afterwards.
     */
    public synchronized void close() {
        disconnect();
        if (!closed) {
            gatt.close();
            context.unregisterReceiver(stateReceiver);
        }

        closed = true;
    }

    public void unbond(){
        gatt.unbond();
    }

    public synchronized void disconnect() {
        // a later connect() connects again
        connecting = false;
        if (gatt.isConnected()) {
            gatt.disconnect().enqueue();
        }
    }

    // # Read/Write

    private void updateMtu(int length){
        // The incoming notification length, sequence byte included, is taken as a usable write
        // size for later requests.
        if(length > mtu) {
            mtu = length;
        }
    }

    /**
     * Sends the whole request in a single transmit write, prefixed with its length as two
     * little-endian bytes. For example, 300 bytes get the prefix 0x2C 0x01; lengths above 65535
     * lose their high bits. The done callback only moves to WAIT_FOR_RESPONSE, and the reply then
     * arrives through Output2 notifications.
     */
    private boolean transmitLarge(byte[] data) {
        pendingData = new byte[data.length + 2];
        pendingData[0] = (byte) (data.length & 0xFF);
        pendingData[1] = (byte) ((data.length >> 8) & 0xFF);
        if (data.length > 0) {
            System.arraycopy(data, 0, pendingData, 2, data.length);
        }

        state = TransferState.WRITE_TRANSMIT;
        gatt.writeTransmit(pendingData)
                .done(device -> {
                    LogUtil.L.debug(TAG, "transmit", null, "transmit done - Thread: " + Thread.currentThread().getId());
                    state = TransferState.WAIT_FOR_RESPONSE;
                })
                .fail((device, status) -> {
                    setErrorMessage("Write Transmit characteristic returns error " + status);

                    // An Error occurred. Repair needed!
                    if (status == 14)
                        listener.onError("An Error occurred. Please repair your device.");
                })
                .enqueue();
        return true;
    }

    /**
     * First writes only the 2-byte little-endian length to the prepare characteristic. The payload
     * itself follows in chunks from writeNextInputPacket, which starts on a new thread once this
     * write succeeds.
     */
    private boolean startPreparedWrite(byte[] data) {
        this.pendingData = data;

        byte[] size = new byte[]{(byte) (data.length & 0xFF), (byte) ((data.length >> 8) & 0xFF)};

        inputOffset = 0;
        state = TransferState.WRITE_PREPARE;
        gatt.writePrepare(size)
                .done(device ->
                        // Start sending input data packets.
                        new Thread(this::writeNextInputPacket).start())
                .fail((device, status) ->
                        setErrorMessage("Write Prepare characteristic returns error " + status))
                .enqueue();
        return true;
    }

    /**
     * Used for devices whose name does not start with "AirID": the length-prefixed request is cut
     * into mtu-sized pieces on the second transmit characteristic.
     */
    private boolean transmitViaWrite(byte[] data) {
        Log.i("RPC transmit2", "MTU-3 == " + mtu);

        pendingData = new byte[data.length + 2];
        pendingData[0] = (byte) (data.length & 0xFF);
        pendingData[1] = (byte) ((data.length >> 8) & 0xFF);
        if (data.length > 0) {
            System.arraycopy(data, 0, pendingData, 2, data.length);
        }

        transmitPacket(pendingData, 0);
        return true;
    }

    /**
     * Sends chunk i, covering bytes i*mtu up to (i+1)*mtu or the end of data. Each successful
     * write recursively queues the next chunk. Example: 45 bytes with mtu 20 give chunks 0–20,
     * 20–40 and 40–45; after the third, actualLength equals 45, so the state becomes
     * WAIT_FOR_RESPONSE.
     */
    private void transmitPacket(byte[] data, int i) {
        int actualLength = Math.min(data.length, (i+1)*mtu);
        byte[] write = Arrays.copyOfRange(data, i*mtu, actualLength);

        state = TransferState.WRITE_TRANSMIT;
        gatt.writeTransmit2(write)
                .done(device -> {
                    LogUtil.L.debug(TAG, "transmit2", null, "transmit " + i + " done - Thread: " + Thread.currentThread().getId());
                    if (data.length == actualLength) {
                        state = TransferState.WAIT_FOR_RESPONSE;
                    } else {
                        transmitPacket(data, i+1);
                    }
                })
                .fail((device, status) -> {
                    setErrorMessage("Write Transmit characteristic returns error " + status);

                    // An Error occurred. Repair needed!
                    if (status == 14)
                        listener.onError("An Error occurred. Please repair your device.");
                })
                .enqueue();
    }

    /**
     * Stores each Output2 notification as one reply fragment. The first byte is the fragment index
     * and the rest is its content, so a 1-byte notification carries no data and is only logged. A
     * repeated index overwrites the earlier fragment.
     */
    private void handleOutput2Changed(byte[] data) {
        updateMtu(data.length);

        if (data.length > 0) {
            if (data.length >= 2) {
                int seq = data[0] & 0xFF;
                synchronized (packetLock) {
                    packets.put(seq, Arrays.copyOfRange(data, 1, data.length));
                }
            } else {
                LogUtil.L.error(TAG, "onCharOutput2Changed", device, "Invalid Output2 data length: " + data.length);
            }
        } else {
            LogUtil.L.error(TAG, "onCharOutput2Changed", device, "Empty Output2 data");
        }
    }

    /**
     * Parses the 4-byte reply header read after a prepared write. Byte 0 and byte 1 give the
     * little-endian total size, byte 2 must be 1, and byte 3 is the fragment length. A missing
     * value, a wrong header size or an invalid field marks the transfer failed.
     */
    private void handleProcess2Read(byte[] data) {
        synchronized (packetLock) {
            if (data == null) {
                setErrorMessage("Read null value from the Process2 characteristic");
            } else if (data.length == 4) {
                totalSize = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
                int index = data[2] & 0xFF;
                packetLength = data[3] & 0xFF;

                if((totalSize <= 0) || (index != 1) || (packetLength <= 0)) {
                    setErrorMessage("Invalid packet info (size=" + totalSize + ", ind=" + index + ", pack=" + packetLength + ")");
                } else {
                    // Fragments needed, rounded up, plus the size of the last one. Example: total
                    // 45 with fragment length 20 gives 2 full fragments and a remainder of 5, so 3
                    // fragments with the last of 5 bytes; a total of 40 gives 2 fragments with the
                    // last of 20.
                    packetCount = totalSize / packetLength;
                    lastPacketSize = totalSize % packetLength;

                    if (lastPacketSize == 0)
                        lastPacketSize = packetLength;
                    else
                        packetCount++;
                    state = TransferState.WAIT_FOR_RESPONSE;
                }
            } else {
                setErrorMessage("Read invalid response header size (" + data.length + ") from the Process2 characteristic");
            }
        }
    }

    /**
     * Moving to FAILED is what ends the wait in transmit(), which then logs this message and
     * returns null.
     */
    private void setErrorMessage(String message) {
        state = TransferState.FAILED;
        errorMessage = message;
    }

    private void markReady() {
        state = TransferState.READY;
    }

    public Response2 sendCommand(CommandCode command, byte... payload) {
        return transmit(command.buildRequest(payload));
    }

    // ## Outgoing stuff

    /**
     * @implNote This method is synchronous and must be invoked from background thread
     * @param request - request to remote device
     */
    public Response2 transmit(Request2 request) {

        // The method blocks for up to two 60-second waits with a busy loop, so calling it on the
        // UI thread is refused outright.
        if (Looper.getMainLooper().isCurrentThread()) {
            throw new Error("Execution in main thread");
        }

        if (!gatt.isConnected())
            LogUtil.L.info(TAG, "transmit", device, "disconnected!");

        // Makes at most two attempts. The second runs only when the reply reports a key problem
        // and a new session key was requested; if both attempts end that way, the method falls out
        // of the loop and returns null.
        attempts:
        for (int i=0; i<2; i++) {
            String encryption;
            // Case #3 covers a session object that is neither an LtkCipher nor a SessionCipher.
            if (!hasSession()) {
                encryption = "#0 No Encryption";
            } else if (hasLongTermKey()) {
                encryption = "#1 Long Term Key Agreement";
            } else if (hasEstablishedSession()) {
                encryption = "#2 Established Session";
            } else {
                encryption = "#3 Encryption with LTK(No advanced Session managment support)";
            }
            LogUtil.L.info(TAG, "transmit", device, "ENCRYPTION STATUS: " + encryption);

            // a request needing encryption is not sent in plain when the key exchange fails
            if (request.isEncrypted() && !hasSession() && !setSessionKey(null)) {
                return null;
            }

            // indicationLock is held for the whole exchange so that indications and requests do
            // not interleave. A nested indicate() from inside this block still works because Java
            // monitors are reentrant.
            synchronized (indicationLock) {
                synchronized(packetLock) {
                    // Clears the reply bookkeeping left by the previous exchange, so pollResponse
                    // only sees fragments and headers of this request.
                    totalSize = 0;
                    packetLength = 0;
                    packetCount = 0;
                    lastPacketSize = 0;
                    packets.clear();
                }

                byte[] payload = request.getBytes();

                // Requests are encrypted only when they ask for it and a session exists. The
                // encrypted body goes after a one-byte EncryptionMarker command code, and an
                // encryption error returns null without sending anything.
                final boolean requireEncryption = request.isEncrypted() && this.hasSession();
                if (requireEncryption) {
                    try {
                        byte[] encrypted = session.encrypt(payload);
                        payload = new byte[1 + encrypted.length];
                        payload[0] = Command.EncryptionMarker.getCode();
                        System.arraycopy(encrypted, 0, payload, 1, encrypted.length);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                // a device without a name is taken for an AirID, as AirIdCardTerminal names it
                final String name = device.getName();
                boolean old = name != null && !name.startsWith("AirID");
                // Payloads that fit in one mtu-sized write use a single transmit write. Larger
                // ones use the prepared write, except on non-AirID devices, which always use
                // chunked transmit writes.
                boolean writeSingle = payload.length <= mtu;

                if (old) {
                    if (!transmitViaWrite(payload)) {
                        return null;
                    }
                } else if (writeSingle) {
                    if (!transmitLarge(payload))
                        return null;
                } else {
                    if (!startPreparedWrite(payload)) {
                        return null;
                    }
                }

                // Wait for the response.
                TransferState lastState = state;
                // ts starts the write-phase timer; it is restarted the first time the state is
                // seen as WAIT_FOR_RESPONSE, so the response wait gets its own full timeout.
                long ts = System.currentTimeMillis();

                // On both transmit-characteristic paths, the reply header comes in the first
                // fragment instead of from a Process2 read; pollResponse needs this to know where
                // to find it.
                boolean single = writeSingle || old;
                while (true) {
                    Thread.yield();

                    if (!gatt.isConnected()) {
                        LogUtil.L.debug(TAG, "transmit", device, "Disconnected while waiting for transmit");
                        return null;
                    }

                    // A smart-card request is abandoned as soon as a CardStatus notification has
                    // cleared cardPresent.
                    if (!cardPresent && (request.command == Command.SCard)) {
                        LogUtil.L.debug(TAG, "transmit", device, "Card removed while waiting for scard transmit");
                        return null;
                    }

                    // Each poll may advance the state: READY means a full reply was built, and
                    // FAILED means the reply was malformed or could not be decrypted.
                    final Response2 r = pollResponse(single, requireEncryption);
                    if (state == TransferState.READY) {
                        if (r != null) {
                            switch (r.status) {
                                // A key-related status drops the current session and negotiates a
                                // new one. The request is then retried once, unless it was itself
                                // the session key exchange, which falls through to the
                                // MethodFailure handling.
                                case DecryptFailure:
                                case IncorrectEncryptionFormat:
                                case KeyNotSet:
                                    LogUtil.L.debug(TAG, "transmit", device, "need exchange SK because: " + r.status);
                                    setSessionKey(null);
                                    // retry once with a fresh session key
                                    if (request.command != Command.ExchangeSessionKey) {
                                        continue attempts;
                                    }
                                    // fall thru
                                case MethodFailure:
                                    // For the two key-exchange commands, a reply whose first data
                                    // byte is 0x03 makes the device get a PostDisconnection
                                    // indication.
                                    if ((request.command == Command.ExchangeKey) || (request.command == Command.ExchangeSessionKey)) {
                                        byte[] data = r.data;
                                        if ((data.length >= 1) && (data[0] == (byte) 0x03)) {
                                            LogUtil.L.debug(TAG, "transmit", device, "Triggering post disconnect");
                                            indicate(ControlRequest.PostDisconnection);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The reply is returned even when its status is not Success; only a logged
                        // error marks it.
                        if (r != null && r.status != ResponseStatus.Success) {
                            LogUtil.L.error(TAG, "transmit", device, "Transmit " + request.command + " failed with status " + r.status);
                        }
                        return r;
                    } else if (state == TransferState.FAILED) {
                        LogUtil.L.error(TAG, "transmit", device, errorMessage);
                        return null;
                    }

                    long ts2 = System.currentTimeMillis();
                    // Two timeouts: once the writes are done, the limit counts from entering
                    // WAIT_FOR_RESPONSE; before that, it counts from the start of the attempt.
                    if (state == TransferState.WAIT_FOR_RESPONSE) {
                        if (lastState != TransferState.WAIT_FOR_RESPONSE) {
                            ts = System.currentTimeMillis();
                        }
                        if ((ts2 - ts) >= RESPONSE_TIMEOUT) {
                            LogUtil.L.error(TAG, "transmit", device, "Transmit response timeout");
                            return null;
                        }
                    } else if ((ts2 - ts) >= RESPONSE_TIMEOUT) {
                        LogUtil.L.error(TAG, "transmit", device, "Transmit timeout");
                        return null;
                    }
                    lastState = state;
                }
            }
        }

        return null;
    }

    /**
     * Lets helpers that receive this connection invoke any listener method with one argument.
     */
    public <T> void notifyListener(BiConsumer<ConnectionListener,T> operation, T param) {
        operation.accept(listener, param);
    }

    /**
     * Returns null until a complete reply is available. It first learns the header (from Process2
     * or from fragment 0 in single mode), then waits until the fragment count matches. It then
     * joins the fragments, decrypts if asked, and splits off the status byte.
     */
    private Response2 pollResponse(boolean single, boolean encrypted) {
        if (state != TransferState.WAIT_FOR_RESPONSE) {
            return null;
        }

        synchronized (packetLock) {
            if (totalSize > 0) {
                if ((packetCount > 0) && (packetCount == packets.size())) {
                    // In single mode, fragment 0 starts with the same 4-byte header, which
                    // totalSize includes, so those bytes are skipped and every later fragment
                    // lands 4 bytes earlier in the output.
                    int headerLength = single ? 4 : 0;
                    Response2 r = new Response2();
                    byte[] data = new byte[totalSize - headerLength];
                    for (int i = 0; i < packetCount; i++) {
                        byte[] packet = packets.get(i);
                        if (packet == null) {
                            setErrorMessage("Packet with index " + i + " not found");
                            return null;
                        }
                        // Every fragment except the last must be exactly packetLength bytes, and
                        // the last exactly lastPacketSize, so that the offsets packetLength*i stay
                        // consistent.
                        if ((i < (packetCount - 1) && (packet.length != packetLength)) ||
                                (i == (packetCount - 1) && (packet.length != lastPacketSize))) {
                            setErrorMessage("Packet " + i + " has incorrect data size: " + packet.length);
                            return null;
                        }
                        if (i == 0) {
                            if (packet.length > headerLength) {
                                System.arraycopy(packet, headerLength, data, 0, packet.length - headerLength);
                            }
                        } else {
                            System.arraycopy(packet, 0, data, packetLength * i - headerLength, packet.length);
                        }
                    }
                    if (encrypted) {
                        // Replies of one or two bytes whose first byte is nonzero are used as
                        // received, not decrypted; all others go through the session cipher, and a
                        // decryption error fails the transfer.
                        if (data.length > 2 || (data.length >= 1 && data[0] == 0)) {
                            try {
                                data = this.session.decrypt(data);
                            } catch (GeneralSecurityException e) {
                                e.printStackTrace();
                                setErrorMessage("decryption failed: " + e.getMessage());
                                return null;
                            }
                        }
                    }
                    // The first byte of the joined (and possibly decrypted) data is the status
                    // code and the rest is the payload, so an empty result cannot be split.
                    if( data.length == 0 ){
                        setErrorMessage( "invalid data size" );
                        return null;
                    }
                    r.data = new byte[data.length - 1];
                    System.arraycopy(data, 1, r.data, 0, r.data.length);
                    r.status = ResponseStatus.fromCode(data[0]);
                    markReady();
                    return r;
                }
            } else if (single) {
                // In single mode, the header is read from fragment 0 once it arrives. The size
                // must be at least 5 so that at least one byte follows the header. On success only
                // totalSize and the counts are set, and the next poll assembles the reply.
                byte[] packet = packets.get(0);
                if (packet != null) {
                    if (packet.length >= 5) {
                        totalSize = (packet[0] & 0xFF) + ((packet[1] & 0xFF) << 8);
                        int index = packet[2] & 0xFF;
                        packetLength = packet[3] & 0xFF;
                        if ((totalSize < 5) || (index != 1) || (packetLength <= 0)) {
                            setErrorMessage("Invalid packet info (size=" + totalSize + ", ind=" + index + ", pack=" + packetLength + ")");
                        } else {
                            packetCount = totalSize / packetLength;
                            lastPacketSize = totalSize % packetLength;
                            if (lastPacketSize == 0)
                                lastPacketSize = packetLength;
                            else
                                packetCount++;
                        }
                    } else {
                        setErrorMessage("Invalid packet info size " + packet.length);
                    }
                }
            }
        }
        return null;
    }

    // # indications

    private void clearIndicationState() {
        // Called from the indication write callback; the waiting indicate() loop treats READY as
        // success.
        indicationState = IndicationState.READY;
    }

    private void failWithReason(String reason) {
        indicationState = IndicationState.FAILED;
        failureReason = reason;
    }

    /**
     * These overloads fill the omitted parameters with 0.
     */
    public boolean indicate(ControlRequest requestType) {
        return indicate(requestType, (short)0);
    }

    public boolean indicate(ControlRequest requestType, short param1) {
        return indicate(requestType, param1,(short)0);
    }

    /**
     * Decodes a device notification as a code byte followed by up to two parameters, with missing
     * parameters read as 0. A CardStatus notification also updates cardPresent before the listener
     * is told; an empty notification is only logged.
     */
    private void handleNotification(byte[] data){
        if (data != null && data.length > 0){

            Notification n = Notification.fromCode(data[0]);
            byte p1   = (data.length >= 2) ? data[1] : 0x00;
            byte p2   = (data.length >= 3) ? data[2] : 0x00;

            if (n == Notification.CardStatus){
                cardPresent = CardStatus.parse(p1).isPresent();
            }

            listener.onNotification(n, p1, p2);

        } else {
            LogUtil.L.warn(TAG, "onCharNotificationChanged", device, "Empty Notification data");
        }
    }

    /**
     * Repeat requests are answered locally. The device state is read and delivered as if the
     * device had sent a notification: byte 1 as CardStatus, byte 3 as UsbCableStatus.
     */
    public boolean indicate(ControlRequest indication, short param1, short param2) {
        LogUtil.L.info(TAG, "indicate", device, "Indication=" + indication + ": param1=" + param1 + ", param2=" + param2);

        try {
            // When the state read returns too few bytes, the index error is swallowed, and the
            // request is sent to the device as a normal indication instead.
            switch (indication) {
                case RepeatCardStatus:
                    handleNotification( new byte[] {Notification.CardStatus.getCode(), readDeviceState()[1]} );
                    return true;
                case RepeatUsbCableStatus:
                    handleNotification( new byte[] {Notification.UsbCableStatus.getCode(), readDeviceState()[3]} );
                    return true;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            //ignored
        }

        // Writes the code and the low bytes of both parameters, then spin-waits until the write
        // callback clears or fails the state, the link drops, or 10 seconds pass.
        synchronized (indicationLock) {
            byte[] data = new byte[] { indication.getCode(), (byte)param1, (byte)param2 } ;
            indicationState = IndicationState.WRITE_INDICATION;
            gatt.writeIndication(data)
                    .done(device -> clearIndicationState())
                    .fail((device, status) -> failWithReason("Write Indication characteristic returns error " + status))
                    .enqueue();

            long ts = System.currentTimeMillis();
            while (true) {
                Thread.yield();

                if (!gatt.isConnected()) {
                    LogUtil.L.debug(TAG, "indicate", device,"Disconnected while waiting for indication");
                    return false;
                }

                if (indicationState == IndicationState.READY) {
                    return true;
                } else if (indicationState == IndicationState.FAILED) {
                    LogUtil.L.error(TAG, "indicate", device, failureReason);
                    return false;
                }

                long ts2 = System.currentTimeMillis();
                if ((ts2 - ts) >= INDICATION_TIMEOUT) {
                    LogUtil.L.error(TAG, "indicate", device, "Indication timeout");
                    return false;
                }
            }
        }
    }

    /**
     * Clears the session first, so a failed negotiation leaves none and later encrypted requests
     * negotiate again. A null key runs a full long-term key exchange. Returns true even when
     * negotiation produced no cipher; false only on a security exception.
     */
    public boolean setSessionKey(byte[] key) {
        try {
            session = null;
            Crypter crypter = createSession(key);
            if (Objects.nonNull(crypter)) {
                this.session = crypter;
            }
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private Crypter createSession(byte[] key) throws GeneralSecurityException {
        try {
            listener.onSessionKey();
            // A supplied key is wrapped as an LtkCipher; otherwise a fresh one is obtained through
            // exchangeKeys() before the session key is negotiated on top of it.
            Crypter c = SessionCipher.negotiateSessionKey(this, Objects.isNull(key) ? exchangeKeys() : new LtkCipher(key));
            // Reports 1 when a SessionCipher was negotiated, -1 when the result is some other
            // cipher, and 0 (in the catch) when negotiation threw.
            listener.onSessionExchanged(c instanceof SessionCipher ? 1 : -1);
            return c;
        } catch (GeneralSecurityException e) {
            listener.onSessionExchanged(0);
            throw e;
        }
    }
}
