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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import de.lanbera.airiddriverandroid.interapp.AirIDConfig;
import de.lanbera.airiddriverandroid.logger.LogUtil;
import de.lanbera.airiddriverandroid.ota.OtaDescriptor;
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner.Mode;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory;
import de.lanbera.airiddriverandroid.utility.DeviceConnector;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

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
        assertEquals("0012345678", descriptor.getSerial());
        assertEquals(DeviceType.GoID, descriptor.getDeviceType());
        assertEquals("11:22:33:44:55:66", descriptor.getAddress());
        assertEquals("2.1.7", descriptor.getFirmware());
        assertNull(descriptor.getHardware());

        assertEquals(DeviceType.AirIDTwoClassic, DeviceDescriptor.parse(section(entry("Serial", "AID2X01".getBytes()))).getDeviceType());
        // reply cut off right after a key, and an entry reaching past its section
        byte[] whole = section(entry("Firmware", "2.1.7".getBytes()));
        byte[] cut = Arrays.copyOf(whole, 1 + 2 + "Firmware".length());
        cut[0] = (byte) (cut.length - 1);
        assertNull(DeviceDescriptor.parse(cut));
        whole[0] -= 2;
        assertNull(DeviceDescriptor.parse(whole));
    }

    @Test
    public void atrInterfaceBytesGiveTheProtocols() {
        assertEquals(Collections.singletonList("T=1"), AirIdCardTerminal.readProtocols(new byte[]{0x3B, (byte) 0x80, 0x01}));
        assertEquals(Arrays.asList("T=0", "T=1"), AirIdCardTerminal.readProtocols(new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01}));
        // TA1 and TB1 come before TD1
        assertEquals(Collections.singletonList("T=1"), AirIdCardTerminal.readProtocols(new byte[]{0x3B, (byte) 0xB0, 0x11, 0x22, 0x01}));
        assertEquals(Collections.singletonList("T=0"), AirIdCardTerminal.readProtocols(new byte[]{0x3B, 0x02, 0x14, 0x50}));
    }

    @Test
    public void workingTimeRangesParseMinutesAndRejectImpossibleValues() {
        WorkingTimeRanges ranges = new WorkingTimeRanges(null);
        byte[] reply = new byte[28];
        Arrays.fill(reply, (byte) 0xFF);
        System.arraycopy(new byte[]{0x01, (byte) 0xFE, 0x03, (byte) 0xFC}, 0, reply, 0, 4); // Monday 08:30-17:00
        assertTrue(ranges.parse(reply));
        assertEquals(510, ranges.getStart(WorkingTimeRanges.DayOfWeek.Monday));
        assertEquals(1020, ranges.getEnd(WorkingTimeRanges.DayOfWeek.Monday));
        assertEquals(0, ranges.getStart(WorkingTimeRanges.DayOfWeek.Sunday));

        byte[] late = reply.clone();
        late[4] = 0x05; // Tuesday starts at minute 0x05FF, past midnight
        late[5] = (byte) 0xFF;
        assertFalse(ranges.parse(late));
        assertFalse(ranges.parse(Arrays.copyOf(reply, 27)));
        assertEquals(510, ranges.getStart(WorkingTimeRanges.DayOfWeek.Monday));
    }

    @Test
    public void findTerminalGivesTheBondedReaderByNameOrNullWhenNoneMatches() throws Exception {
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
            assertNull(terminals.findTerminal("AirID 9999", Mode.Bounded).get(5, TimeUnit.SECONDS));
            assertTrue("the ended search must not wait for the timeout", System.currentTimeMillis() - start < 2000);
        } finally {
            terminals.release();
        }
    }

    // Pairing, app config and firmware descriptor (#26)

    @Test
    public void configIsStoredAndLoadedWithoutDebugLogging() {
        // an app that never turned the driver's logging on
        LogUtil.isLogEnabled = false;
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
        packages.addActivityIfNotPresent(central);
        IntentFilter filter = new IntentFilter("de.lanbera.airid.central.GET_DEFAULT", "device/airid");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(central, filter);
        assertTrue(AirIDConfig.loadFromIntent(activity));
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        assertNull(AirIDConfig.receiveIntent(activity, request, Activity.RESULT_CANCELED, null));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void emptyFirmwareDescriptorElementMatchesAnyDevice() throws Exception {
        byte[] xml = "<firmware>\n  <version>2.2.0</version>\n  <hardware/>\n</firmware>\n".getBytes();
        OtaDescriptor firmware = new OtaDescriptor("fw.xml", Collections.singletonMap("fw.xml", xml));
        DeviceDescriptor reader = DeviceDescriptor.parse(section(entry("Serial", "AID2X01".getBytes()),
                entry("Firmware", "2.1.7".getBytes()), entry("Hardware", "B2".getBytes()), entry("Bootloader", "1.0".getBytes())));
        assertTrue(firmware.matches(reader, "ble"));
    }

    @Test
    public void pairingRequestIsAskedForTheReaderOnlyAndAlsoWithoutPasskey() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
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
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            // the reader asks without a passkey, as for consent
            BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:01");
            shadowOf(reader).setName("AirID 1234");
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Pair with AirID 1234", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            connector.stop();
        }
    }
}
