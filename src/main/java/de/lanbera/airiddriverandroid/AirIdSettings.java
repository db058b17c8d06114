/*
 * Keeps the last known value of each device setting in a map keyed by setting type, and moves
 * changes through one background thread. Setters and accept both enter set, which drops null and
 * Unknown and queues the change. A setter's change is sent to the device first and stored only on
 * success, while accept stores at once. Once a change is stored, the matching Listener method, if
 * any, runs on that thread. Getters read the map on the caller's thread and return the type's
 * Unknown constant until a value arrives. Each setting enum converts its constants to and from the
 * device byte, and SettingType ties each enum to its type code.
 */
package de.lanbera.airiddriverandroid;

import de.lanbera.airiddriverandroid.ble.Command;
import de.lanbera.airiddriverandroid.ble.ControlRequest;
import de.lanbera.airiddriverandroid.ble.Response2;
import de.lanbera.airiddriverandroid.ble.ResponseStatus;
import de.lanbera.airiddriverandroid.logger.LogUtil;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class represents all the settings supported in the AirId products. The
 * variable container will be filled and updated accordingly to the information
 * that the external card reader will share.
 *
 * Sets of encapsulated enums implements the availability of multiple values for
 * each key.
 */
public class AirIdSettings {

    private static final String TAG = AirIdSettings.class.getSimpleName();

    /**
     * Supplies the link that sendSetting sends commands over; it is used only on the changes
     * thread.
     */
    private final AirIdCardTerminal terminal;
    /**
     * Holds at most one constant per SettingType, always the singleton enum constant, which set
     * compares by identity. The changes thread writes real values here, and getters may add a
     * type's Unknown constant from any thread.
     */
    private final Map<SettingType, Setting> settings;
    /**
     * The changes thread reads this field only when it notifies, so a listener set after a
     * change started may still receive that change.
     */
    private Listener listener = null;
    /** Runs the changes one at a time in the order set queued them; its one thread ends when idle. */
    private final Executor changes = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    protected AirIdSettings(AirIdCardTerminal terminal) {
        this.terminal = terminal;
        // written on the changes thread while callers read, so a concurrent map
        this.settings = new ConcurrentHashMap<>();
    }

    /**
     * Maps the requested enum class to its key through findByClass, so each getter's class needs
     * an entry in SettingType. The final cast holds only while each enum's getType names that same
     * entry, because set stores values under setting.getType().
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T extends Enum & Setting> T get(Class<T> type) {
        SettingType key = SettingType.findByClass(type);
        if (!settings.containsKey(key) || settings.get(key) == null) {
            // putIfAbsent rather than put, so a real value stored by the changes thread between
            // the check and here is kept, not overwritten by Unknown. Unknown is looked up by
            // name, so every enum passed in needs a constant called Unknown, or Enum.valueOf
            // throws.
            settings.putIfAbsent(key, (T) Enum.valueOf(type, "Unknown"));
        }
        // Reads the map again instead of returning the constant just built, so a value stored
        // meanwhile wins. The map holds no nulls, so this never returns null.
        return (T) settings.get(key);
    }

    /**
     * Only called from the changes thread that set queues to, never on the caller's thread.
     */
    private boolean sendSetting(Setting setting) {
        // Rejecting Unknown before toByte matters because the Byte-backed enums hold null for
        // Unknown, and toByte would throw while unboxing it.
        if (setting == null || setting.toString().equals("Unknown")) {
            LogUtil.L.error(TAG, "parse", "N/A", "N/A", "unable to set setting");
            return false;
        }

        // Sends the one-byte type code and the setting's byte. For Coverage that byte is the lower
        // bound of the range, so Mid sends 0xb5.
        Response2 response = this.terminal.getLink().sendCommand(Command.SetSetting, setting.getType().getCode(), setting.toByte());
        // No response counts as failure, so set stores nothing and no callback fires.
        if (response == null)
            return false;

        // older firmware does not know the command, fall back to a control request
        if (response.status == ResponseStatus.UnknownMethod) {
            // The fallback widens both bytes to short with sign extension, so a byte above 0x7f,
            // such as Coverage.Mid's 0xb5, arrives as -75 rather than 181.
            return this.terminal.getLink().indicate(ControlRequest.SetSetting, (short) setting.getType().getCode(), (short) setting.toByte());
        }

        // Any other status counts as failure.
        return response.status == ResponseStatus.Success;
    }

    /**
     * Path of every public setter: the value goes to the device before it is stored.
     */
    private boolean set(Setting setting) {
        return set(setting, true);
    }

    /**
     * Records a raw code/value pair without sending it back to the device. Returns false when the
     * pair parses to UnknownSetting (code outside 1..15), to a type's Unknown (no constant carries
     * that byte) or to null. Otherwise true, which only means the change was queued. Example: code
     * 6 with value 0x01 parses to BuzzerSetting.Enabled and returns true.
     */
    boolean accept(byte code, byte value) {
        return set(SettingType.parseSetting(code, value), false);
    }

    /**
     * Like every getter here, this returns Unknown, and stores it, until the device reports a
     * value.
     */
    public AdvertisingMode getAdvertisingMode() {
        return get(AdvertisingMode.class);
    }

    public BacklightSetting getBacklightSetting() {
        return get(BacklightSetting.class);
    }

    public BuzzerSetting getBuzzerSetting() {
        return get(BuzzerSetting.class);
    }

    public ContrastLevel getContrastLevel() {
        return get(ContrastLevel.class);
    }

    /**
     * Has a getter but no setter here, so Coverage changes only through accept.
     */
    public Coverage getCoverage() {
        return get(Coverage.class);
    }

    public DisplaySetting getDisplaySetting() {
        return get(DisplaySetting.class);
    }

    public Encryption getEncryption() {
        return get(Encryption.class);
    }

    public LEDsSetting getLEDsSetting() {
        return get(LEDsSetting.class);
    }

    public SignalStrength getSignalStrength() {
        return get(SignalStrength.class);
    }

    public USBSetting getUSBSetting() {
        return get(USBSetting.class);
    }

    /**
     * Like every setter here, this returns true once the change is queued, not when the device
     * accepts it. A rejected change shows only as no callback and an unchanged getter.
     */
    @Deprecated
    public boolean setAdvertisingMode(AdvertisingMode setting) {
        return set(setting);
    }

    public boolean setBacklightSetting(BacklightSetting setting) {
        return set(setting);
    }

    public boolean setBuzzerSetting(BuzzerSetting setting) {
        return set(setting);
    }

    public boolean setDisplaySetting(DisplaySetting setting) {
        return set(setting);
    }

    @Deprecated
    public boolean setEncryption(Encryption setting) {
        return set(setting);
    }

    public boolean setLEDsSetting(LEDsSetting setting) {
        return set(setting);
    }

    /**
     * Passing null stops callbacks for changes that have not yet reached their notify step; stored
     * values still update.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Deprecated
    public boolean setSignalStrength(SignalStrength setting) {
        return set(setting);
    }

    public boolean setUSBSetting(USBSetting setting) {
        return set(setting);
    }

    /**
     * sendSetting picks whether the device is told first; accept passes false for values that came
     * from the device. The null and Unknown checks run on the caller's thread, so only these two
     * cases return false.
     */
    private boolean set(Setting setting, boolean sendSetting) {
        if (setting == null)
            return false;

        if (setting.toString().equals("Unknown"))
            return false;

        // Each change runs on the changes thread. Listener callbacks therefore arrive off the
        // caller's thread, and two quick changes of the same type complete in the order set.
        changes.execute(() -> {
            // Constants are singletons, so an identity compare is enough. Setting the value that
            // the changes before it left sends nothing and raises no callback.
            if (this.settings.get(setting.getType()) == setting)
                return;

            // A device-reported value skips the send and is stored directly. For a setter's value,
            // a failed send leaves both the map and the listener untouched.
            if (!sendSetting || sendSetting(setting)) {
                // Keyed by the setting's own type, so get's cast back to the requested enum stays
                // valid.
                settings.put(setting.getType(), setting);
                if (listener == null)
                    return;

                switch (setting.getType()) {
                    // UndefinedSetting has no callback, and its only constant is already rejected
                    // by name before this point.
                    case UndefinedSetting:
                        break;
                    case SignalStrength:
                        listener.onSignalStrengthChanged((SignalStrength) setting);
                        break;
                    case AdvertisingMode:
                        listener.onAdvertisingModeChanged((AdvertisingMode) setting);
                        break;
                    case DisplaySetting:
                        listener.onDisplaySettingChanged((DisplaySetting) setting);
                        break;
                    case BacklightSetting:
                        listener.onBacklightSettingChanged((BacklightSetting) setting);
                        break;
                    case ContrastLevel:
                        listener.onContrastLevelChanged((ContrastLevel) setting);
                        break;
                    case BuzzerSetting:
                        listener.onBuzzerSettingChanged((BuzzerSetting) setting);
                        break;
                    // Coverage is keyed as CoverageRssiMinValue, not by its enum's name.
                    case CoverageRssiMinValue:
                        listener.onCoverageChanged((Coverage) setting);
                        break;
                    case Encryption:
                        listener.onEncryptionChanged((Encryption) setting);
                        break;
                    case USBSetting:
                        listener.onUSBSettingChanged((USBSetting) setting);
                        break;
                    case LEDsSetting:
                        listener.onLEDsSettingChanged((LEDsSetting) setting);
                        break;
                    // BLEPrivary, BLENightMode, USBMode, FidoAutoUserPresence and
                    // BleFidoServiceRevision reach this branch. Their value is already stored, but
                    // Listener has no method for them, so only an error is logged.
                    default:
                        LogUtil.L.error(TAG, "parse", "N/A", "N/A", "unhandled type: " + setting.getType());
                        break;
                }
            }
        });
        // Reports queuing only. The device result and any callback follow later on the changes
        // thread.
        return true;
    }

    /**
     * As in each Byte-backed setting enum, Unknown holds null and marks a value not yet read or
     * not matched.
     */
    @Deprecated
    public enum AdvertisingMode implements Setting {
        Unknown(null), Limited(0x01), General(0x02);

        private final Byte value;

        AdvertisingMode(Integer value) {
            // Takes Integer so that Unknown can pass null; every other value is narrowed to one
            // byte.
            this.value = (value != null) ? value.byteValue() : null;
        }

        /**
         * Skips Unknown and compares the unboxed byte numerically. A byte no constant carries,
         * such as 0x03, yields Unknown rather than an exception.
         */
        public static AdvertisingMode parse(byte value) {
            for (AdvertisingMode type : AdvertisingMode.values()) {
                if (type.value != null && type.value == value) {
                    return type;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.AdvertisingMode;
        }

        @Override
        public byte toByte() {
            // Unboxes the stored Byte, so calling this on Unknown throws a NullPointerException.
            return value;
        }
    }

    public enum BacklightSetting implements Setting {
        Unknown(null), Disabled(0x00), EnabledOnAction(0x01);

        private final Byte value;

        BacklightSetting(Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static BacklightSetting parse(byte value) {
            for (BacklightSetting type : BacklightSetting.values()) {
                if (type.value != null && type.value == value) {
                    return type;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.BacklightSetting;
        }

        @Override
        public byte toByte() {
            return value;
        }
    }

    /**
     * Reaches the map only through accept; no getter, setter or Listener method here exposes it.
     */
    public enum BLENightMode implements Setting {
        Unknown(null), Disabled(0x00), Enabled(0x01);

        private final Byte value;

        BLENightMode(Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static BLENightMode parse(byte value) {
            for (BLENightMode type : BLENightMode.values()) {
                if (type.value != null && type.value == value) {
                    return type;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.BLENightMode;
        }

        @Override
        public byte toByte() {
            return value;
        }
    }

    public enum BLEPrivary implements Setting {
        /**
         * All is 0xFF, held as the signed byte -1, so parse((byte) 0xFF) compares -1 with -1 and
         * returns All.
         */
        Unknown(null), Off(0x00), RandomMac(0x01), AnonymousAdvertising(0x02), All(0xFF);

        private final Byte value;

        BLEPrivary(Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static BLEPrivary parse(byte value) {
            for (BLEPrivary type : BLEPrivary.values()) {
                if (type.value != null && type.value == value) {
                    return type;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.BLEPrivary;
        }

        @Override
        public byte toByte() {
            return value;
        }
    }

    public enum BleFidoServiceRevision implements Setting {
        /**
         * The codes 0x20 and 0x40 are not consecutive; any other byte, including 0x00, parses to
         * Unknown.
         */
        Unknown(null), FIDO2(0x20), U2F(0x40);

        private final Byte value;

        BleFidoServiceRevision(Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static BleFidoServiceRevision parse(byte value) {
            for (BleFidoServiceRevision type : BleFidoServiceRevision.values()) {
                if (type.value != null && type.value == value) {
                    return type;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.BleFidoServiceRevision;
        }

        @Override
        public byte toByte() {
            return value;
        }
    }

    public enum BuzzerSetting implements Setting {
        Unknown(null), Disabled(0x00), Enabled(0x01);

        private final Byte value;

        BuzzerSetting(Integer value) {
            this.value = (value != null) ? value.byteValue() : null;
        }

        public static BuzzerSetting parse(byte value) {
            for (BuzzerSetting type : BuzzerSetting.values()) {
                if (type.value != null && type.value == value) {
                    return type;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.BuzzerSetting;
        }

        @Override
        public byte toByte() {
            return value;
        }
    }

    @Deprecated
    public enum ContrastLevel implements Setting {
        /**
         * Has a getter but no setter here, so ContrastLevel changes only through accept.
         */
        Unknown(null), Lowest(0x00), Low(0x01), Medium(0x02), High(0x03);

        private final Byte value;

        ContrastLevel(Integer value) {
            this.value = (value != null) ? value.byteValue() : null;
        }

        public static ContrastLevel parse(byte value) {
            for (ContrastLevel type : ContrastLevel.values()) {
                if (type.value != null && type.value == value) {
                    return type;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.ContrastLevel;
        }

        @Override
        public byte toByte() {
            return value;
        }
    }

    public enum DisplaySetting implements Setting {
        Unknown(null), EnableOnAction(0x00), AlwaysEnabled(0x01);

        private final Byte value;

        DisplaySetting(Integer value) {
            this.value = (value != null) ? value.byteValue() : null;
        }

        public static DisplaySetting parse(byte value) {
            for (DisplaySetting type : DisplaySetting.values()) {
                if (type.value != null && type.value == value) {
                    return type;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.DisplaySetting;
        }

        @Override
        public byte toByte() {
            return value;
        }
    }

    @Deprecated
    public enum Encryption implements Setting {
        Unknown(null), AES128(0x00), AES256(0x01);

        private final Byte value;

        Encryption(Integer value) {
            this.value = (value != null) ? value.byteValue() : null;
        }

        public static Encryption parse(byte value) {
            for (Encryption type : Encryption.values()) {
                if (type.value != null && type.value == value) {
                    return type;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.Encryption;
        }

        @Override
        public byte toByte() {
            return value;
        }
    }

    /**
     * Unlike the other settings, each constant covers a range of signed bytes, checked in
     * declaration order: Far -127..-76, Mid -75..-66, Near -65..125, Unknown 126 and Disabled 127.
     * Only -128 (0x80) falls outside every range and also parses to Unknown. Here Unknown is a
     * real one-byte range, so 0x7e parses to Unknown, which set then rejects by name.
     */
    public enum Coverage implements Setting {
        Far((byte) 0x81, (byte) 0xb4),
        Mid((byte) 0xb5, (byte) 0xbe),
        Near((byte) 0xbf, (byte) 0x7d),
        Unknown((byte) 0x7e, (byte) 0x7e),
        Disabled((byte) 0x7f, (byte) 0x7f);

        private final byte min;
        private final byte max;

        /**
         * The (byte) casts in the constants pass already-negative ints, and casting back keeps the
         * same value, so Far's min stays -127.
         */
        Coverage(int min, int max) {
            this.min = (byte) min;
            this.max = (byte) max;
        }

        /**
         * Example: 0xb8 is -72, inside Mid's -75..-66, so this returns Mid; 0 lands in Near.
         */
        public static Coverage parse(byte value) {
            for (Coverage coverage : Coverage.values()) {
                if (coverage.min <= value && value <= coverage.max)
                    return coverage;
            }

            return Coverage.Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.CoverageRssiMinValue;
        }

        @Override
        public byte toByte() {
            // Sends the lower bound, which parses back to the same constant; Far sends -127, which
            // parse maps to Far.
            return min;
        }
    }

    public enum FidoAutoUserPresence implements Setting {
        Unknown(null), Disabled(0x00), Enabled(0x01);

        private final Byte value;

        FidoAutoUserPresence(Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static FidoAutoUserPresence parse(byte value) {
            for (FidoAutoUserPresence type : FidoAutoUserPresence.values()) {
                if (type.value != null && type.value == value) {
                    return type;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.FidoAutoUserPresence;
        }

        @Override
        public byte toByte() {
            return value;
        }
    }

    @Deprecated
    public enum LEDsSetting implements Setting {
        /**
         * The plain ints 0 and 1 give the same bytes as 0x00 and 0x01 in the other enums.
         */
        Unknown(null), Disabled(0), Enabled(1);

        private final Byte value;

        LEDsSetting(Integer value) {
            this.value = (value != null) ? value.byteValue() : null;
        }

        public static LEDsSetting parse(byte value) {
            for (LEDsSetting type : LEDsSetting.values()) {
                if (type.value != null && type.value == value) {
                    return type;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.LEDsSetting;
        }

        @Override
        public byte toByte() {
            return value;
        }
    }

    @Deprecated
    public enum SignalStrength implements Setting {
        /**
         * Highest stays parseable, so a device reporting 0x03 still maps to it.
         */
        Unknown(null), Low(0x00), Medium(0x01), High(0x02), @Deprecated Highest(0x03);

        private final Byte value;

        SignalStrength(Integer value) {
            this.value = (value != null) ? value.byteValue() : null;
        }

        public static SignalStrength parse(byte value) {
            for (SignalStrength type : SignalStrength.values()) {
                if (type.value != null && type.value == value) {
                    return type;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.SignalStrength;
        }

        @Override
        public byte toByte() {
            return value;
        }
    }

    /**
     * Has no getter, setter or Listener method. accept stores it, and the notify switch logs it as
     * unhandled.
     */
    public enum USBMode implements Setting {
        Unknown(null), Falsh(0), Card(1), FIDO2(2), Charge(3);

        private final Byte value;

        USBMode(Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static USBMode parse(byte value) {
            for (USBMode type : USBMode.values()) {
                if (type.value != null && type.value == value) {
                    return type;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.USBMode;
        }

        @Override
        public byte toByte() {
            return value;
        }
    }

    public enum USBSetting implements Setting {
        Unknown(null), Manual(0x00), Auto(0x01);

        private final Byte value;

        USBSetting(Integer value) {
            this.value = (value != null) ? value.byteValue() : null;
        }

        public static USBSetting parse(byte value) {
            for (USBSetting type : USBSetting.values()) {
                if (type.value != null && type.value == value) {
                    return type;
                }
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.USBSetting;
        }

        @Override
        public byte toByte() {
            return value;
        }
    }

    /**
     * Codes equal declaration positions 0 to 15, which parseSetting relies on when it indexes
     * values() by code. A new entry must take the next code and go at the end, or codes would
     * parse to the wrong type.
     */
    enum SettingType {
        UndefinedSetting(0, UnknownSetting.class),
        @Deprecated SignalStrength(1, AirIdSettings.SignalStrength.class),
        @Deprecated AdvertisingMode(2, AirIdSettings.AdvertisingMode.class),
        DisplaySetting(3, AirIdSettings.DisplaySetting.class),
        BacklightSetting(4, AirIdSettings.BacklightSetting.class),
        @Deprecated ContrastLevel(5, AirIdSettings.ContrastLevel.class),
        BuzzerSetting(6, AirIdSettings.BuzzerSetting.class),
        @Deprecated Encryption(7, AirIdSettings.Encryption.class),
        CoverageRssiMinValue(8, AirIdSettings.Coverage.class),
        USBSetting(9, AirIdSettings.USBSetting.class),
        @Deprecated LEDsSetting(10, AirIdSettings.LEDsSetting.class),
        BLEPrivary(11, AirIdSettings.BLEPrivary.class),
        BLENightMode(12, AirIdSettings.BLENightMode.class),
        USBMode(13, AirIdSettings.USBMode.class),
        FidoAutoUserPresence(14, AirIdSettings.FidoAutoUserPresence.class),
        BleFidoServiceRevision(15, AirIdSettings.BleFidoServiceRevision.class);

        private final byte code;
        /**
         * Exact class that findByClass matches; it must be the enum whose getType returns this
         * entry.
         */
        private final Class<? extends Enum> settingClass;

        <T extends Enum & Setting> SettingType(int code, Class<T> settingClass) {
            this.settingClass = settingClass;
            this.code = (byte) code;
        }

        /**
         * Code 0 (UndefinedSetting), any code of 16 or more and any negative byte such as 0x80 log
         * an error and return UnknownSetting.Unknown, which set rejects. Example: code 8 with
         * value 0xb8 returns Coverage.Mid.
         */
        private static Setting parseSetting(byte code, byte value) {
            if (code > 0 && code < SettingType.values().length) {
                return SettingType.values()[code].parseValue(value);
            } else {
                LogUtil.L.error(TAG, "parse", "N/A", "N/A", "Undefined type " + code);
                return UnknownSetting.Unknown;
            }
        }

        public byte getCode() {
            return code;
        }

        /**
         * The switch has a case for every entry, so the default branch and the null return are
         * reached only by an entry without a case here. set treats null as a rejected change.
         */
        private Setting parseValue(byte value) {
            switch (this) {
            case USBSetting:
                return AirIdSettings.USBSetting.parse(value);
            case LEDsSetting:
                return AirIdSettings.LEDsSetting.parse(value);
            case AdvertisingMode:
                return AirIdSettings.AdvertisingMode.parse(value);
            case BacklightSetting:
                return AirIdSettings.BacklightSetting.parse(value);
            case BuzzerSetting:
                return AirIdSettings.BuzzerSetting.parse(value);
            case ContrastLevel:
                return AirIdSettings.ContrastLevel.parse(value);
            case CoverageRssiMinValue:
                return AirIdSettings.Coverage.parse(value);
            case DisplaySetting:
                return AirIdSettings.DisplaySetting.parse(value);
            case Encryption:
                return AirIdSettings.Encryption.parse(value);
            case SignalStrength:
                return AirIdSettings.SignalStrength.parse(value);
            case BLEPrivary:
                return AirIdSettings.BLEPrivary.parse(value);
            case BLENightMode:
                return AirIdSettings.BLENightMode.parse(value);
            case USBMode:
                return AirIdSettings.USBMode.parse(value);
            case FidoAutoUserPresence:
                return AirIdSettings.FidoAutoUserPresence.parse(value);
            case BleFidoServiceRevision:
                return AirIdSettings.BleFidoServiceRevision.parse(value);
            case UndefinedSetting:
                return UnknownSetting.Unknown;
            default:
                LogUtil.L.error(TAG, "parse", "N/A", "N/A", "Unhandled setting in parseValue " + this);
            }
            return null;
        }

        @SuppressWarnings("rawtypes")
        private static <T extends Enum & Setting> SettingType findByClass(Class<T> settingClass) {
            for (SettingType type : SettingType.values()) {
                if (Objects.equals(type.settingClass, settingClass)) {
                    return type;
                }
            }
            return UndefinedSetting;
        }

    }

    /**
     * Contract for stored values: getType names the map key, and toByte gives the byte sent to the
     * device. set and sendSetting also rely on each implementor's unknown constant being named
     * Unknown.
     */
    private interface Setting {
        SettingType getType();

        byte toByte();
    }

    /**
     * Result of an undefined type code. Its name Unknown makes set reject it before toByte, which
     * throws, could be called.
     */
    private enum UnknownSetting implements Setting {
        Unknown;

        @Override
        public SettingType getType() {
            return SettingType.UndefinedSetting;
        }

        @Override
        public byte toByte() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Callbacks run on the changes thread that set queues to, after the new value is stored, so
     * getters called inside a callback already return it.
     */
    public interface Listener {
        @Deprecated void onSignalStrengthChanged(AirIdSettings.SignalStrength signalStrength);

        @Deprecated void onAdvertisingModeChanged(AirIdSettings.AdvertisingMode advertisingMode);

        void onDisplaySettingChanged(AirIdSettings.DisplaySetting displaySetting);

        void onBacklightSettingChanged(AirIdSettings.BacklightSetting backlightSetting);

        @Deprecated void onContrastLevelChanged(AirIdSettings.ContrastLevel contrastLevel);

        void onBuzzerSettingChanged(AirIdSettings.BuzzerSetting buzzerSetting);

        @Deprecated void onEncryptionChanged(AirIdSettings.Encryption encryption);

        /**
         * Receives the matched Coverage range constant, not the raw byte the device reported.
         */
        void onCoverageChanged(AirIdSettings.Coverage coverage);

        void onUSBSettingChanged(AirIdSettings.USBSetting usbSetting);

        void onLEDsSettingChanged(AirIdSettings.LEDsSetting ledsSetting);

    }

}
