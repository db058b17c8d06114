/*
 * Robolectric tests of the driver's rules that need no real reader, and of its BLE traffic with a
 * simulated one. entry and section build descriptor replies byte by byte for
 * DeviceDescriptor.parse. The reader tests go through terminalOf, which bonds a Reader's device
 * and looks up its terminal. The driver then connects to Robolectric's GATT shadow, where Reader's
 * interceptor publishes the service and answers each write with notifications. Blocking driver
 * calls run on their own thread through await, while waitUntil keeps the main looper moving, and
 * releaseTerminals frees the terminals field after each test.
 */
package de.lanbera.airiddriverandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import de.lanbera.airiddriverandroid.ble.Command;
import de.lanbera.airiddriverandroid.ble.CryptoUtil;
import de.lanbera.airiddriverandroid.ble.RpcConnection;
import de.lanbera.airiddriverandroid.crypto.LtkCipher;
import de.lanbera.airiddriverandroid.crypto.SessionCipher;
import de.lanbera.airiddriverandroid.interapp.AirIDConfig;
import de.lanbera.airiddriverandroid.logger.LogUtil;
import de.lanbera.airiddriverandroid.ota.OtaDescriptor;
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner.Mode;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory;
import de.lanbera.airiddriverandroid.utility.DeviceConnector;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** The driver's rules that run without a reader: descriptor, ATR and working-time parsing, terminal search. */
@RunWith(RobolectricTestRunner.class)
public class AirIdDriverRulesTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        // a scanner or DeviceConnector sets up the driver's logger before any reply is parsed
        LogUtil.enableDebug(context);
    }

    /** One descriptor entry: [leading byte][key length][key][value length][value]. */
    private static byte[] entry(String key, byte... value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        // Key and value lengths are single bytes. write keeps only the low eight bits, and
        // key.length() counts chars, which matches getBytes only for ASCII keys.
        out.write(key.length());
        out.writeBytes(key.getBytes());
        out.write(value.length);
        out.writeBytes(value);
        return out.toByteArray();
    }

    private static byte[] section(byte[]... entries) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] e : entries) body.writeBytes(e);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One length byte covers all entries. For example, a lone Firmware entry of "2.1.7" is
        // 1+1+8+1+5 = 16 bytes, so the section is 16 followed by those bytes, 17 bytes in all.
        out.write(body.size());
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    @Test
    public void descriptorFieldsAreDecodedAndOverrunsRejected() {
        byte[] data = section(
                entry("Serial", (byte) 0x00, (byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78),
                entry("MAC", (byte) 0x66, (byte) 0x55, (byte) 0x44, (byte) 0x33, (byte) 0x22, (byte) 0x11),
                entry("Firmware", "2.1.7".getBytes()),
                entry("Color", "blue".getBytes()));
        DeviceDescriptor descriptor = DeviceDescriptor.parse(data);
        // The binary serial comes back as hex digits and the MAC bytes in reverse order,
        // colon-separated; the test expects this serial to mean a GoID.
        assertEquals("0012345678", descriptor.getSerial());
        assertEquals(DeviceType.GoID, descriptor.getDeviceType());
        assertEquals("11:22:33:44:55:66", descriptor.getAddress());
        assertEquals("2.1.7", descriptor.getFirmware());
        // A missing Hardware entry gives null, and the unknown Color entry doesn't stop the parse.
        assertNull(descriptor.getHardware());

        // A text serial such as "AID2X01" is expected to give AirIDTwoClassic.
        assertEquals(DeviceType.AirIDTwoClassic, DeviceDescriptor.parse(section(entry("Serial", "AID2X01".getBytes()))).getDeviceType());
        // reply cut off right after a key, and an entry reaching past its section
        byte[] whole = section(entry("Firmware", "2.1.7".getBytes()));
        // Keeps the section length byte, the entry's leading byte, its key length and the 8 key
        // bytes, 11 bytes in all, so the value length is missing.
        byte[] cut = Arrays.copyOf(whole, 1 + 2 + "Firmware".length());
        // Sets the section length to the 10 bytes that remain, so only the entry is cut short, not
        // the section.
        cut[0] = (byte) (cut.length - 1);
        assertNull(DeviceDescriptor.parse(cut));
        // The length goes from 16 to 14, so the 5-byte value now ends two bytes past the declared
        // section.
        whole[0] -= 2;
        assertNull(DeviceDescriptor.parse(whole));
    }

    @Test
    public void atrInterfaceBytesGiveTheProtocols() {
        // ATR byte T0 = 0x80 says only TD1 follows, with no historical bytes; TD1 = 0x01 names
        // T=1.
        assertEquals(Collections.singletonList("T=1"), AirIdCardTerminal.readProtocols(new byte[]{0x3B, (byte) 0x80, 0x01}));
        // TD1 = 0x80 names T=0 and announces TD2, whose 0x01 adds T=1.
        assertEquals(Arrays.asList("T=0", "T=1"), AirIdCardTerminal.readProtocols(new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01}));
        // TA1 and TB1 come before TD1
        assertEquals(Collections.singletonList("T=1"), AirIdCardTerminal.readProtocols(new byte[]{0x3B, (byte) 0xB0, 0x11, 0x22, 0x01}));
        // T0 = 0x02 announces no interface bytes and two historical ones, so the default T=0 is
        // reported.
        assertEquals(Collections.singletonList("T=0"), AirIdCardTerminal.readProtocols(new byte[]{0x3B, 0x02, 0x14, 0x50}));
    }

    @Test
    public void workingTimeRangesParseMinutesAndRejectImpossibleValues() {
        WorkingTimeRanges ranges = new WorkingTimeRanges(null);
        // Seven four-byte days starting with Monday, each a big-endian start and end minute; 0xFF
        // fills the other days, which the test expects to read as start 0.
        byte[] reply = new byte[28];
        Arrays.fill(reply, (byte) 0xFF);
        System.arraycopy(new byte[]{0x01, (byte) 0xFE, 0x03, (byte) 0xFC}, 0, reply, 0, 4); // Monday 08:30-17:00
        assertTrue(ranges.parse(reply));
        // 0x01FE is 510 minutes, 8×60+30, and 0x03FC is 1020, 17×60.
        assertEquals(510, ranges.getStart(WorkingTimeRanges.DayOfWeek.Monday));
        assertEquals(1020, ranges.getEnd(WorkingTimeRanges.DayOfWeek.Monday));
        assertEquals(0, ranges.getStart(WorkingTimeRanges.DayOfWeek.Sunday));

        byte[] late = reply.clone();
        late[4] = 0x05; // Tuesday starts at minute 0x05FF, past midnight
        late[5] = (byte) 0xFF;
        // 0x05FF is 1535 minutes, more than the 1440 of a day, so the whole reply is refused.
        assertFalse(ranges.parse(late));
        // A reply one byte short is refused as well.
        assertFalse(ranges.parse(Arrays.copyOf(reply, 27)));
        // Neither refused reply changed the values taken from the last accepted one.
        assertEquals(510, ranges.getStart(WorkingTimeRanges.DayOfWeek.Monday));
    }

    @Test
    public void findTerminalGivesTheBondedReaderByNameOrNullWhenNoneMatches() throws Exception {
        // A single bonded LE device with the name searched for; findTerminal returns a future.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(reader).setName("AirID 1234");
        shadowOf(reader).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
        AirIdCardTerminals terminals = (AirIdCardTerminals) TerminalFactory.getInstanceAirId(context).terminals();
        try {
            AirIdCardTerminal found = terminals.findTerminal("AirID 1234", Mode.Bounded).get(5, TimeUnit.SECONDS);
            assertEquals("00:11:22:33:44:01", found.getAddress());
            long start = System.currentTimeMillis();
            // A name that no bonded device has resolves the future with null, well within the
            // 5-second get timeout.
            assertNull(terminals.findTerminal("AirID 9999", Mode.Bounded).get(5, TimeUnit.SECONDS));
            assertTrue("the ended search must not wait for the timeout", System.currentTimeMillis() - start < 2000);
        } finally {
            // Frees the terminals even when an assertion fails.
            terminals.release();
        }
    }

    // Pairing, app config and firmware descriptor (#26)

    @Test
    public void configIsStoredAndLoadedWithoutDebugLogging() {
        // an app that never turned the driver's logging on
        LogUtil.isLogEnabled = false;
        // Both fields are reset again after saving, so loading also runs without a logger set up.
        LogUtil.L = null;
        AirIDConfig.saveSharedPreferencesInternal(context, AirIDConfig.create("AirID 1234"));
        LogUtil.isLogEnabled = false;
        LogUtil.L = null;
        assertEquals("AirID 1234", AirIDConfig.loadSharedPreferences(context).getDevice());
    }

    @Test
    public void configRequestTheUserCancelsIsNotOpenedAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName central = new ComponentName("de.lanbera.airid.central", "de.lanbera.airid.central.ConfigActivity");
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        // Registers an activity that resolves the GET_DEFAULT action with type device/airid in the
        // default category, so loadFromIntent finds it and starts it for a result.
        packages.addActivityIfNotPresent(central);
        IntentFilter filter = new IntentFilter("de.lanbera.airid.central.GET_DEFAULT", "device/airid");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(central, filter);
        assertTrue(AirIDConfig.loadFromIntent(activity));
        // Hands the driver's own request code back with a cancelled result; receiveIntent returns
        // null and must not start the activity again.
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        assertNull(AirIDConfig.receiveIntent(activity, request, Activity.RESULT_CANCELED, null));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void emptyFirmwareDescriptorElementMatchesAnyDevice() throws Exception {
        // An empty hardware element, which the test expects to match a reader whose Hardware is
        // B2.
        byte[] xml = "<firmware>\n  <version>2.2.0</version>\n  <hardware/>\n</firmware>\n".getBytes();
        OtaDescriptor firmware = new OtaDescriptor("fw.xml", Collections.singletonMap("fw.xml", xml));
        DeviceDescriptor reader = DeviceDescriptor.parse(section(entry("Serial", "AID2X01".getBytes()),
                entry("Firmware", "2.1.7".getBytes()), entry("Hardware", "B2".getBytes()), entry("Bootloader", "1.0".getBytes())));
        assertTrue(firmware.matches(reader, "ble"));
    }

    @Test
    public void pairingRequestIsAskedForTheReaderOnlyAndAlsoWithoutPasskey() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The connector listens for pairing-request broadcasts once started, and idle runs the
        // main looper so its receiver handles each one before the check.
        shadowOf(adapter).setEnabled(true);
        DeviceConnector connector = new DeviceConnector(context);
        connector.enablePairing(true);
        connector.setName("AirID 1234");
        assertTrue(connector.start());
        try {
            // a device whose name isn't known yet
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:05"))
                    .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 123456));
            shadowOf(Looper.getMainLooper()).idle();
            // No dialog for a device that isn't the named reader, even with a passkey.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            // the reader asks without a passkey, as for consent
            BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:01");
            shadowOf(reader).setName("AirID 1234");
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
            shadowOf(Looper.getMainLooper()).idle();
            // A request without EXTRA_PAIRING_KEY from the named reader opens the dialog, titled
            // with its name.
            assertEquals("Pair with AirID 1234", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            connector.stop();
        }
    }

    // Cases of issue 24: descriptor lengths, scan end, and a reader answering at the GATT boundary.

    @Test
    public void descriptorValueOf128BytesOrMoreIsRead() {
        // The value length 130 is written as the byte 0x82, whose high bit is set; the parser has
        // to read it as unsigned to get the whole value back.
        byte[] firmware = new byte[130];
        Arrays.fill(firmware, (byte) '7');
        assertEquals(new String(firmware), DeviceDescriptor.parse(section(entry("Firmware", firmware))).getFirmware());
    }

    @Test
    public void aScanEndedByStopScanIsReportedStoppedOnce() throws Exception {
        // Assigned to the field so releaseTerminals frees it even if the test fails.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        terminals = (AirIdCardTerminals) TerminalFactory.getInstanceAirId(context).terminals();
        AtomicInteger stopped = new AtomicInteger();
        // startScan runs on its own thread, which ends only after the scan has ended.
        Thread scan = new Thread(() -> terminals.startScan(new AirIdScanListener() {
            @Override
            public void onDeviceFound(AirIdCardTerminal terminal) {
            }

            @Override
            public void onScanFailed(int errorCode) {
            }

            @Override
            public void onScanStopped() {
                stopped.incrementAndGet();
            }
        }, Mode.Scan));
        scan.start();
        ShadowBluetoothLeScanner le = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // A callback held by the shadow scanner shows the scan is running, so stopScan can't come
        // before the scan starts.
        waitUntil(() -> !le.getScanCallbacks().isEmpty());
        terminals.stopScan();
        waitUntil(() -> !scan.isAlive());
        // Exactly one onScanStopped for the ended scan.
        assertEquals(1, stopped.get());
    }

    @Test
    public void aReaderConnectsWithNoTerminalListenerSet() throws Exception {
        // the reader answers each setup step with Success and no data, so some steps fail
        AirIdCardTerminal terminal = terminalOf(new Reader("AirID 1234"));
        // waitForConnection blocks, so it runs through await while the main looper keeps moving.
        assertTrue(await(() -> terminal.waitForConnection(5000)));
    }

    @Test
    public void noRequestNeedingEncryptionGoesOutWhenTheKeyExchangeFails() throws Exception {
        Reader reader = new Reader("AirID 1234");
        // The whole reply to ExchangeKey is status 3 with no key, so neither a long-term key nor a
        // session can be set up.
        reader.answers.put(Command.ExchangeKey.getCode(), new byte[]{3}); // MethodFailure
        AirIdCardTerminal terminal = terminalOf(reader);
        await(() -> terminal.waitForConnection(5000));
        // requests holds plaintext, so any later command would show its own code; only ExchangeKey
        // requests may appear, and there must be at least one.
        assertFalse(reader.requests.isEmpty());
        for (byte[] request : reader.requests) {
            assertEquals(Command.ExchangeKey.getCode(), request[0]);
        }
    }

    @Test
    public void removingABondedDeviceByNameSendsTheReadersIndexOfIt() throws Exception {
        Reader reader = new Reader("AirID 1234");
        // Success, 2 devices: index 3 "Phone A", index 5 "Phone B"
        reader.answers.put(Command.GetBondedDevices.getCode(), "\0\2\3\7Phone A\5\7Phone B".getBytes(StandardCharsets.ISO_8859_1));
        AirIdCardTerminal terminal = terminalOf(reader);
        assertTrue(await(() -> terminal.waitForConnection(5000)));
        assertTrue(await(() -> terminal.removeBondedDevice("Phone B")));
        // The last request removes index 5, the reader's own index for Phone B, not its position 1
        // in the list.
        assertArrayEquals(new byte[]{Command.RemoveBondedDeviceByIndex.getCode(), 5}, reader.requests.get(reader.requests.size() - 1));
    }

    @Test
    public void encryptionUsbAndLedSettingsOfTheReaderReachTheSettingsListener() throws Exception {
        Reader reader = new Reader("AirID 1234");
        // Success status, followed by six bytes that the test expects to become exactly three
        // setting changes.
        reader.answers.put(Command.GetSettings.getCode(), new byte[]{0, 7, 1, 9, 1, 10, 1});
        AirIdCardTerminal terminal = terminalOf(reader);
        List<Object> changes = new CopyOnWriteArrayList<>();
        // A dynamic proxy records the first argument of whichever Listener method is called, so
        // the test needn't know which callback carries each setting.
        terminal.getSettings().setListener((AirIdSettings.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AirIdSettings.Listener.class}, (proxy, method, args) -> {
                    changes.add(args[0]);
                    return null;
                }));
        assertTrue(await(() -> terminal.waitForConnection(5000)));
        // Compared as sets, so the three changes may arrive in any order.
        waitUntil(() -> changes.size() == 3);
        assertEquals(new HashSet<>(Arrays.asList(AirIdSettings.Encryption.AES256, AirIdSettings.USBSetting.Auto, AirIdSettings.LEDsSetting.Enabled)),
                new HashSet<>(changes));
    }

    @Test
    public void quickChangesOfOneSettingEndOnTheLastOneOnTheReaderAndInTheSettings() throws Exception {
        Reader reader = new Reader("AirID 1234");
        AirIdCardTerminal terminal = terminalOf(reader);
        assertTrue(await(() -> terminal.waitForConnection(5000)));
        AirIdSettings settings = terminal.getSettings();
        settings.setBuzzerSetting(AirIdSettings.BuzzerSetting.Enabled);
        // Waits until the first change has settled, so the request count below starts after its
        // request.
        waitUntil(() -> settings.getBuzzerSetting() == AirIdSettings.BuzzerSetting.Enabled);
        int before = reader.requests.size();
        // Two changes in quick succession: the reader must get exactly two more requests, and the
        // later one must carry the final change.
        settings.setBuzzerSetting(AirIdSettings.BuzzerSetting.Disabled);
        settings.setBuzzerSetting(AirIdSettings.BuzzerSetting.Enabled);
        waitUntil(() -> reader.requests.size() == before + 2 && settings.getBuzzerSetting() == AirIdSettings.BuzzerSetting.Enabled);
        byte[] last = reader.requests.get(before + 1);
        // Only command, setting type and value are compared, and the test expects value byte 1 for
        // the Enabled change that came last.
        assertArrayEquals(new byte[]{Command.SetSetting.getCode(), AirIdSettings.SettingType.BuzzerSetting.getCode(), 1},
                Arrays.copyOf(last, 3));
    }

    @Test
    public void aReaderThatDroppedTheLinkIsConnectedAgain() throws Exception {
        Reader reader = new Reader("AirID 1234");
        AirIdCardTerminal terminal = terminalOf(reader);
        assertTrue(await(() -> terminal.waitForConnection(5000)));
        // Reports a disconnection through the GATT shadow; the driver is expected to connect
        // again, which runs the interceptor once more.
        reader.disconnect();
        waitUntil(() -> !terminal.isConnected());
        assertTrue(await(() -> terminal.waitForConnection(5000)));
    }

    @Test
    public void aReaderWhoseNameIsNoLongerKnownIsServed() throws Exception {
        Reader reader = new Reader("AirID 1234");
        AirIdCardTerminal terminal = terminalOf(reader);
        // The name goes away after the terminal was found, and connecting must not depend on it.
        shadowOf(reader.device).setName(null);
        assertTrue(await(() -> terminal.waitForConnection(5000)));
    }

    /**
     * Set by terminalOf and by the scan test; stays null in tests that never look up terminals.
     */
    private AirIdCardTerminals terminals;

    @After
    public void releaseTerminals() {
        if (terminals != null) terminals.release();
    }

    /** The bonded reader's terminal, as a search for bonded readers finds it. */
    private AirIdCardTerminal terminalOf(Reader reader) throws Exception {
        // The adapter is enabled and this reader is its only bonded device, so the lookup by name
        // finds it within at most 5 s.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(reader.device));
        terminals = (AirIdCardTerminals) TerminalFactory.getInstanceAirId(context).terminals();
        return terminals.findTerminal(reader.device.getName(), Mode.Bounded).get(5, TimeUnit.SECONDS);
    }

    /** Lets the main looper and clock run on, as on a device, until the condition holds (10 s at most). */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor advances the main looper's clock so delayed posts fall due, and the sleep
            // lets threads such as those of Reader.later and await run on; after 10 s the
            // assertion fails the test.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Runs a blocking call of the driver on a thread of its own, as callers must. */
    private static <T> T await(Callable<T> call) throws Exception {
        // The test thread doesn't block on the task but polls it through waitUntil, which keeps
        // running the main looper so work the driver posts there can proceed. get then returns the
        // result or rethrows the failure as an ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        waitUntil(task::isDone);
        return task.get();
    }

    /**
     * An AirID reader behind Robolectric's GATT shadow. It takes the driver's writes (Transmit, or
     * Prepare and Input and then a Process2 read), runs the key and session exchange and answers
     * each command from {@link #answers} (status byte, then data; Success when not listed).
     */
    private static class Reader {
        /**
         * A fixed address that differs from the ones the other tests give their devices.
         */
        final BluetoothDevice device;
        /**
         * Maps a command code to a full reply, status byte first. A listed reply replaces the
         * built-in one and is encrypted like any other when its request was.
         */
        final Map<Byte, byte[]> answers = new ConcurrentHashMap<>();
        /** Each request as it reached the reader, decrypted where it came encrypted. */
        final List<byte[]> requests = new CopyOnWriteArrayList<>();
        /**
         * Indexed by characteristic number, 1 to 10; slot 0 stays empty.
         */
        private final BluetoothGattCharacteristic[] characteristics = new BluetoothGattCharacteristic[11];
        /**
         * The reader's private scalar, random for each Reader and clamped before use.
         */
        private final byte[] secret = new byte[32];
        /**
         * Set by the interceptor on each connection and read from the threads that later() starts,
         * hence volatile.
         */
        private volatile BluetoothGatt gatt;
        /**
         * Set by ExchangeKey and needed by ExchangeSessionKey, which builds session from it;
         * session then decrypts sealed requests.
         */
        private byte[] ltk;
        private SessionCipher session;
        /**
         * Collects Input writes until the inputSize bytes announced by Prepare have arrived.
         */
        private ByteArrayOutputStream input;
        private int inputSize;

        Reader(String name) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:0A");
            shadowOf(device).setName(name);
            shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
            new SecureRandom().nextBytes(secret);
            CryptoUtil.clamp(secret);
            BluetoothGattService service = new BluetoothGattService(RpcConnection.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // Characteristic UUIDs 00000001 to 0000000A in the Bluetooth base UUID form, each
            // readable, writable and notifying.
            for (int id = 1; id <= 10; id++) {
                final int written = id;
                characteristics[id] = new BluetoothGattCharacteristic(UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", id)),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE) {
                    // Writes arrive through setValue, which hands them to onWrite with the
                    // characteristic's number. The reader's own setValue on characteristic 3
                    // passes through here too, but onWrite ignores 3.
                    @Override
                    public boolean setValue(byte[] value) {
                        boolean set = super.setValue(value);
                        onWrite(written, value);
                        return set;
                    }
                };
                // The standard Client Characteristic Configuration descriptor, which is written to
                // enable notifications.
                characteristics[id].addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"),
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(characteristics[id]);
            }
            // Runs on each GATT connection to this device, reconnections included: it keeps the
            // new gatt, offers the service for discovery and lets characteristics 4 and 8 notify.
            shadowOf(device).setGattConnectionInterceptor(gatt -> {
                this.gatt = gatt;
                shadowOf(gatt).addDiscoverableService(service);
                shadowOf(gatt).allowCharacteristicNotification(characteristics[4]);
                shadowOf(gatt).allowCharacteristicNotification(characteristics[8]);
                // The BLE library refreshes the GATT cache through the stack's service, which
                // Robolectric leaves out, and takes the refresh as done only when its reflected call
                // returns Boolean.TRUE itself: HotSpot boxes anew until that Method has warmed up.
                ReflectionHelpers.setField(gatt, "mClientIf", 1);
                ReflectionHelpers.setField(gatt, "mService", Proxy.newProxyInstance(gatt.getClass().getClassLoader(),
                        new Class<?>[]{ReflectionHelpers.loadClass(gatt.getClass().getClassLoader(), "android.bluetooth.IBluetoothGatt")},
                        (proxy, method, args) -> null));
                try {
                    for (int i = 0; i < 20; i++) gatt.getClass().getMethod("refresh").invoke(gatt);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
                // The connection is reported 20 ms later from another thread, after connectGatt
                // has returned.
                later(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
            });
        }

        void disconnect() {
            // Uses the gatt of the latest connection.
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }

        /**
         * Runs the step on a new thread after 20 ms, so replies arrive asynchronously, as they
         * would from a device.
         */
        private static void later(Runnable step) {
            new Thread(() -> {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                step.run();
            }).start();
        }

        private void onWrite(int characteristic, byte[] value) {
            if (characteristic == 7) { // Transmit: length, then the request
                // The request starts after the two length bytes and is answered with its header
                // inline.
                answer(Arrays.copyOfRange(value, 2, value.length), true);
            } else if (characteristic == 1) { // Prepare: the length of the request that follows on Input
                // Little-endian length: for example, 0x2A 0x01 announces 298 bytes. The fresh
                // buffer drops any earlier partial input.
                inputSize = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
                input = new ByteArrayOutputStream();
            } else if (characteristic == 2) {
                input.writeBytes(value);
                // Answered once exactly the announced length has arrived, with the header going to
                // Process2.
                if (input.size() == inputSize) answer(input.toByteArray(), false);
            }
        }

        /** Sends the answer as Output2 packets of 19 bytes behind a sequence number; its header goes first or into Process2. */
        private void answer(byte[] request, boolean single) {
            try {
                // A request that starts with the encryption marker carries the rest encrypted
                // under the session, and its answer goes back encrypted too.
                boolean sealed = request[0] == Command.EncryptionMarker.getCode();
                if (sealed) request = session.decrypt(Arrays.copyOfRange(request, 1, request.length));
                requests.add(request);
                byte[] response = sealed ? session.encrypt(respond(request)) : respond(request);
                // total counts the 4-byte header only when it travels inline. For example, an
                // unsealed 33-byte response sent inline gives total 37 and header 25 00 01 13. It
                // goes out as two packets of 19 and 18 data bytes, each behind its sequence
                // number.
                int packet = 19, total = response.length + (single ? 4 : 0);
                byte[] header = {(byte) total, (byte) (total >> 8), 1, (byte) packet};
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (single) stream.writeBytes(header);
                else characteristics[3].setValue(header);
                stream.writeBytes(response);
                byte[] out = stream.toByteArray();
                later(() -> {
                    for (int seq = 0; seq * packet < out.length; seq++) {
                        byte[] data = new byte[1 + Math.min(packet, out.length - seq * packet)];
                        data[0] = (byte) seq;
                        System.arraycopy(out, seq * packet, data, 1, data.length - 1);
                        // Each packet arrives as a notification on characteristic 4, in sequence
                        // order, from the later() thread.
                        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristics[4], data);
                    }
                });
            } catch (GeneralSecurityException e) {
                throw new AssertionError(e);
            }
        }

        private byte[] respond(byte[] request) throws GeneralSecurityException {
            // A listed answer is returned as it is, so it also skips the key handling below.
            byte code = request[0];
            if (answers.containsKey(code)) return answers.get(code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Status 0 comes first; commands other than the two exchanges get only that byte.
            out.write(0);
            if (code == Command.ExchangeKey.getCode()) { // the phone's key follows the base point
                // own is secret times the base point 9 and is sent back as the reader's key; ltk
                // is secret times the phone's key, read from request bytes 33 to 64.
                byte[] base = new byte[32], own = new byte[32];
                base[0] = 9;
                CryptoUtil.scalarMult(own, secret, base);
                ltk = new byte[32];
                CryptoUtil.scalarMult(ltk, secret, Arrays.copyOfRange(request, 33, 65));
                out.writeBytes(own);
            } else if (code == Command.ExchangeSessionKey.getCode()) { // key and nonce halves of both sides
                // Key bytes 0-15 come from request bytes 1-16, and nonce bytes 5-8 from request
                // bytes 17-20. The 20 random bytes, sent back whole, supply key bytes 16-31 and
                // nonce bytes 9-12. Nonce bytes 0-4 stay zero.
                byte[] raw = new byte[20], key = new byte[32], nonce = new byte[13];
                new SecureRandom().nextBytes(raw);
                System.arraycopy(request, 1, key, 0, 16);
                System.arraycopy(raw, 0, key, 16, 16);
                System.arraycopy(request, 17, nonce, 5, 4);
                System.arraycopy(raw, 16, nonce, 9, 4);
                // The session key is the combined key encrypted under ltk, so ExchangeKey must
                // have run first, otherwise ltk is null.
                session = new SessionCipher(new LtkCipher(ltk).encrypt(key), nonce);
                out.writeBytes(raw);
            }
            return out.toByteArray();
        }
    }
}
