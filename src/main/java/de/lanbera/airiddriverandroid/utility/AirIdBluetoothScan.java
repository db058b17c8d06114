/*
 * Walks the user through a fixed setup chain before a card terminal can be used: acknowledge an
 * information popup, grant the scan-mode permissions and location, enable Bluetooth, then pick a
 * paired default terminal. configure(String) checks these stages in that order and starts the
 * first unfinished one. Each stage ends in an asynchronous callback (dialog button,
 * onActivityResult, onRequestPermissionsResult or the PairingReceiver), and that callback calls
 * configure() again so the chain resumes. Progress lives in SharedPreferences under PREFERENCE_ID
 * and in the scanModeConfigured and terminalConfigured flags, which checkConfiguration rebuilds
 * from live system state. Subclasses supply device selection and react to a changed default.
 */
package de.lanbera.airiddriverandroid.utility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;
import de.lanbera.airiddriverandroid.R;
import de.lanbera.airiddriverandroid.interapp.AirIDConfig;
import de.lanbera.airiddriverandroid.logger.LogUtil;
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public abstract class AirIdBluetoothScan extends Activity {

    public static final String PREFERENCE_ID = "AIRID_CENTRAL_CONFIGURATION";
    public static final String DEFAULT_AIRID_PREFERENCE = "DEFAULT_AIRID_PREFERENCE";
    public static final String SHOW_POPUP_PREFERENCE = "SHOW_POPUP_PREFERENCE";

    protected abstract void requestSelectDevice();

    public abstract void updateDefaultDevice(String address);

    /**
     * Bounded and Auto are the modes that isConfigured and checkConfiguration require to be ready,
     * meaning their permissions are granted and location is on where a mode needs it.
     */
    public AirIdCardTerminalScanner.Mode[] getScanMode() {
        return new AirIdCardTerminalScanner.Mode[] {AirIdCardTerminalScanner.Mode.Bounded, AirIdCardTerminalScanner.Mode.Auto};
    }

    /**
     * Returns null when no default terminal has been stored yet.
     */
    public String getDefaultTerminal() {
        final SharedPreferences data = getSharedPreferences(PREFERENCE_ID, MODE_PRIVATE);

        return data.getString(DEFAULT_AIRID_PREFERENCE, null);
    }

    private static final int ENABLE_BLUETOOTH_REQUEST = 3;
    private static final int PERMISSION_REQUEST = 1;
    private static final String TAG = AirIdBluetoothScan.class.getName();
    private static final int ENABLE_LOCATION_REQUEST = 2;
    public static final String SCAN_TYPE_PREFERENCE = "SCAN_TYPE_PREFERENCE";
    /**
     * Set by setScanType, cleared by resetScanMode and recomputed by checkConfiguration; while
     * false, configure re-runs configureScanMode.
     */
    boolean scanModeConfigured = false;
    /**
     * Set by every setDefaultTerminal call, even one that restores the backup, so configure stops
     * asking for a device.
     */
    boolean terminalConfigured = false;
    /**
     * The default that was current before the last setDefaultTerminal call; the no-argument
     * setDefaultTerminal restores it when Bluetooth enabling is refused or pairing fails.
     */
    private String backupTerminal = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until a default is set, restoring keeps the stored one.
        backupTerminal = getDefaultTerminal();
    }

    /**
     * The popup appears only while SHOW_POPUP_PREFERENCE is true, and an absent key counts as
     * true. Pressing OK stores false, so isInformed turns true and the chain moves on. When the
     * flag is already false, nothing is shown and configure is not called.
     */
    public void inform() {
        final SharedPreferences data = getSharedPreferences(PREFERENCE_ID, MODE_PRIVATE);

        if (data.getBoolean(SHOW_POPUP_PREFERENCE, true)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.permission_info)
                    .setMessage(R.string.permission_info_text)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        final SharedPreferences.Editor editor = data.edit();
                        editor.putBoolean(SHOW_POPUP_PREFERENCE, false);
                        editor.apply();
                        configure();
                    });
            builder.create().show();
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void configureScanMode() {
        // Auto is checked before Bounded. The first mode with missing permissions or disabled
        // location starts a request and returns, and the request's callback re-enters. Both modes
        // are stored only when every check passes.
        final AirIdCardTerminalScanner.Mode[] modes = new AirIdCardTerminalScanner.Mode[]{AirIdCardTerminalScanner.Mode.Auto, AirIdCardTerminalScanner.Mode.Bounded};

        for (AirIdCardTerminalScanner.Mode mode : modes) {
            final String[] required = mode.requiredPermissions(this);
            if (!arePermissionsGranted(required)) {
                requestPermissions(required);
                return;
            } else if (mode.requiresLocation(this) && !isLocationEnabled()) {
                requestEnableLocation();
                return;
            }
        }
        setScanType(modes);
        configure();
    }

    private void openApplicationSettings() {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * An empty array yields true, and one missing permission is enough to return false.
     */
    public boolean arePermissionsGranted(String[] permissions) {
        for (String nextPermission : permissions) {
            if (checkCallingOrSelfPermission(nextPermission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null or empty mode list counts as not configured. For each mode, location is checked
     * before permissions.
     */
    public boolean isScanTypeConfigured(AirIdCardTerminalScanner.Mode modes[]) {
        if (modes == null || modes.length == 0) {
            return false;
        }
        for (AirIdCardTerminalScanner.Mode mode : modes) {
            if (mode.requiresLocation(this) && !isLocationEnabled()) {
                return false;
            }
            if (!arePermissionsGranted(mode.requiredPermissions(this))) {
                return false;
            }
        }
        return true;
    }

    private void requestEnableBluetooth() {
        Intent enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enable, ENABLE_BLUETOOTH_REQUEST);
    }

    private void requestEnableLocation() {
        Intent enable = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(enable, ENABLE_LOCATION_REQUEST);
    }

    /**
     * With Bluetooth off, or its permission missing, only the enable request is started;
     * onActivityResult then calls configure again. A stored terminal is kept only if a bonded
     * device has that name; otherwise the subclass is asked to select one.
     */
    private synchronized void configureDefaultDevice(String terminal) {
        if (!isBluetoothEnabled()) {
            requestEnableBluetooth();
        } else {
            if (terminal != null && isDevicePaired(terminal)) {
                setDefaultTerminal(terminal);
            } else {
                requestSelectDevice();
            }
        }
    }

    /**
     * Matches bonded devices by name, not by address, so the argument must be a device name.
     */
    public boolean isDevicePaired(String device) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        for (BluetoothDevice b : bondedDevices) {
            if (Objects.equals(b.getName(), device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False when the BLUETOOTH permission is missing, when the device has no adapter, or when the
     * adapter is off.
     */
    public boolean isBluetoothEnabled() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final boolean btConnectPermission = arePermissionsGranted(new String[]
                {Manifest.permission.BLUETOOTH});
        return btConnectPermission && bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * A missing LOCATION_MODE setting counts as location off.
     */
    public boolean isLocationEnabled() {
        try {
            return Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    public void configure() {
        configure(getDefaultTerminal());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ENABLE_BLUETOOTH_REQUEST:
                if (resultCode != Activity.RESULT_OK) {
                    setDefaultTerminal();
                }
                configure();
                break;
            case ENABLE_LOCATION_REQUEST:
                if (!isLocationEnabled()) {
                    setScanType(AirIdCardTerminalScanner.Mode.Bounded);
                } else {
                    setScanType(AirIdCardTerminalScanner.Mode.Bounded, AirIdCardTerminalScanner.Mode.Auto);
                }
                configure();
                break;
        }
    }

    /**
     * The receiver is registered before pairDevice so it catches the first bond event. The
     * previous default is restored right away, and the receiver later stores the new terminal only
     * if bonding succeeds. For a terminal that is already paired, the receiver is unregistered at
     * once and nothing else happens.
     */
    public void requestPairDevice(AirIdCardTerminal terminal) {
        final PairingReceiver receiver = new PairingReceiver(terminal);
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        registerReceiver(receiver, filter);
        if (!terminal.isPaired()) {
            // The receiver follows the bonding and unregisters itself once it has ended.
            terminal.pairDevice();
            setDefaultTerminal();
            configure();
            return;
        }
        unregisterReceiver(receiver);
    }

    /**
     * False until the popup's OK button has stored false for SHOW_POPUP_PREFERENCE.
     */
    public boolean isInformed() {
        final SharedPreferences data = getSharedPreferences(PREFERENCE_ID, MODE_PRIVATE);
        return !data.getBoolean(SHOW_POPUP_PREFERENCE, true);
    }

    public void resetScanMode() {
        scanModeConfigured = false;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST:
                if (!LogUtil.isLogEnabled) LogUtil.enableDebug(this);
                final List<String> deniedPermissions = new ArrayList<>();
                boolean allGranted = true;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            deniedPermissions.add(permissions[i]);
                        } else {
                            deniedPermissions.remove(permissions[i]);
                        }
                        LogUtil.L.error(TAG, "createBluetoothGatt", null, "Permission " + permissions[i] + " was not granted!");
                    }
                }
                if (allGranted) {
                    AirIdCardTerminalScanner.Mode auto = AirIdCardTerminalScanner.Mode.Auto;
                    if (auto.requiresLocation(this) && !isLocationEnabled()) {
                        requestEnableLocation();
                    } else {
                        setScanType(auto);
                        configure();
                    }
                } else {
                    configureScanMode();
                }
                break;
            default:
        }
    }

    public boolean isConfigured() {
        return isConfigured(getDefaultTerminal(), getScanMode());
    }

    /**
     * All three stages must hold: the popup was acknowledged, every mode is ready, and the
     * terminal is paired while Bluetooth is on.
     */
    public boolean isConfigured(String terminal, AirIdCardTerminalScanner.Mode modes[]) {
        return (isInformed() && isScanTypeConfigured(modes) && isDeviceConfigured(terminal));
    }

    /**
     * Each branch either finishes synchronously or starts UI whose callback returns here. This
     * method is therefore the single place where the stage order is fixed: inform, then scan mode,
     * then terminal.
     */
    private void configure(String terminal) {
        if (!isInformed()) {
            inform();
        } else {
            if (!scanModeConfigured) {
                configureScanMode();
            } else {
                if (!terminalConfigured) {
                    configureDefaultDevice(terminal);
                } else {
                    // do nothing. configuration finished.
                }
            }
        }
    }

    /**
     * A null terminal is never configured, and the Bluetooth check comes first.
     */
    public boolean isDeviceConfigured(String defaultTerminal) {
        return isBluetoothEnabled() && defaultTerminal != null && isDevicePaired(defaultTerminal);
    }

    /**
     * The current default is kept as the backup before it is overwritten, so one later no-argument
     * call reverts exactly one step. A null terminal is still handed to AirIDConfig and to the
     * subclass.
     */
    public void setDefaultTerminal(String defTerminal) {
        this.backupTerminal = getDefaultTerminal();
        AirIDConfig.saveSharedPreferencesInternal(this, AirIDConfig.create(defTerminal));
        updateDefaultDevice(defTerminal);
        this.terminalConfigured = true;
    }

    public void setDefaultTerminal() {
        setDefaultTerminal(backupTerminal);
    }

    /**
     * For example, setScanType(Bounded, Auto) writes each mode's toString() under
     * SCAN_TYPE_PREFERENCE0 and SCAN_TYPE_PREFERENCE1, and the count 2 under SCAN_TYPE_PREFERENCE
     * itself.
     */
    public void setScanType(AirIdCardTerminalScanner.Mode... modes) {
        final SharedPreferences data = getSharedPreferences(PREFERENCE_ID, MODE_PRIVATE);
        final SharedPreferences.Editor editor = data.edit();
        for (int i = 0; i < modes.length; i++) {
            editor.putString(SCAN_TYPE_PREFERENCE + i, modes[i].toString());
        }
        editor.putInt(SCAN_TYPE_PREFERENCE, modes.length);
        editor.apply();
        this.scanModeConfigured = true;
    }

    /**
     * This is the entry point: it derives both flags from the current permissions, location,
     * Bluetooth and pairing state, so configure resumes at the first stage that is no longer
     * satisfied.
     */
    public void checkConfiguration() {
        this.scanModeConfigured = isScanTypeConfigured(getScanMode());
        this.terminalConfigured = isDeviceConfigured(getDefaultTerminal());
        configure();
    }

    /**
     * A paired terminal becomes the default at once, by name; an unpaired one goes through the
     * pairing flow.
     */
    public void checkPairedDevice(AirIdCardTerminal terminal) {
        if (terminal.isPaired()) {
            setDefaultTerminal(terminal.getName());
        } else {
            requestPairDevice(terminal);
        }
    }

    /**
     * Only permissions not yet granted are listed and requested. For example, with A granted and B
     * and C missing, the message shows "B, C". The system request starts only after OK. If
     * everything is already granted, no dialog appears and nothing further happens.
     */
    private void requestPermissions(String[] permissions) {
        final List<String> deniedPermissions = new ArrayList<>();
        StringBuilder buffer = new StringBuilder();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                if (!deniedPermissions.isEmpty()) {
                    buffer.append(", ");
                }
                buffer.append(p);
                deniedPermissions.add(p);
            }
        }
        if (deniedPermissions.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.permission_title)
                    .setMessage(getString(R.string.permission_message, buffer.toString()))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        final String[] list = new String[deniedPermissions.size()];
                        ActivityCompat.requestPermissions(this, deniedPermissions.toArray(list), PERMISSION_REQUEST);
                    });
            builder.create().show();
        }
    }

    /**
     * Tracks the bonding of one terminal. The BONDING event sets bonding, and a pairing request
     * seen after it sets pairRequested. BONDED with both flags set stores the terminal as the new
     * default; any other BONDED, or NONE after BONDING, restores the previous default. The
     * receiver unregisters itself on either outcome.
     */
    private class PairingReceiver extends BroadcastReceiver {

        boolean bonding = false;
        private final AirIdCardTerminal terminal;
        boolean pairRequested = false;

        public PairingReceiver(AirIdCardTerminal terminal) {
            this.terminal = terminal;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Events for other devices are ignored. Matching here uses the address, while
            // isDevicePaired matches by name.
            if (Objects.equals(device.getAddress(), terminal.getAddress())) {
                switch (intent.getAction()) {
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:

                        switch (device.getBondState()) {
                            case BluetoothDevice.BOND_BONDING: {
                                this.bonding = true;
                                break;
                            }
                            case BluetoothDevice.BOND_BONDED: {
                                if (this.bonding && this.pairRequested) {
                                    setDefaultTerminal(terminal.getName());
                                } else {
                                    setDefaultTerminal();
                                }
                                unregisterReceiver(this);
                                break;
                            }
                            case BluetoothDevice.BOND_NONE: {
                                if (this.bonding) {
                                    setDefaultTerminal();
                                    unregisterReceiver(this);
                                }
                                break;
                            }
                        }
                        break;
                    case BluetoothDevice.ACTION_PAIRING_REQUEST: {
                        if (this.bonding) {
                            this.pairRequested = true;
                        }
                        break;
                    }
                }
            }
        }
    }
}
