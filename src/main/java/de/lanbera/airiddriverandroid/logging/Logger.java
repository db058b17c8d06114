package de.lanbera.airiddriverandroid.logging;

import android.bluetooth.BluetoothDevice;

/**
 * Contract for the driver's loggers, with one method per level in two forms. One form takes the
 * device name and address as strings. The other takes a BluetoothDevice whose name, address and
 * bond state the implementation reads, and a null device is allowed. Both LogcatLogger and
 * ContextLogger check the tag with Log.isLoggable, so the tag decides whether an entry is written
 * at all. Both print methodName only when they cannot find the calling stack frame, and their
 * error methods always print it. The Throwable variants are the only ones that carry an exception.
 * In both implementations, passing null there gives the same entry as the plain error call.
 * logMark writes an entry with no caller-chosen tag, method or device fields.
 */
public interface Logger {

    /**
     * Log simple warning message without a device object.
     *
     * @param tag - TAG where log come from
     * @param methodName - name of the method where log come from
     * @param deviceName - name of the device
     * @param deviceAddress - address of the device
     * @param message - message to write to log
     */
    void warn(String tag, String methodName, String deviceName, String deviceAddress, String message);

    /**
     * Log simple warning message with device key values.
     *
     * @param tag - tag that should be passed, of the class that invoking log
     * @param methodName - name of the method where log come from
     * @param device - device whose name, address and bond state are added to the message
     * @param message - message to write to log
     */
    void warnDevice(String tag, String methodName, BluetoothDevice device, String message);

    /**
     * Log simple debug message with device key values.
     *
     * @param tag - tag that should be passed, of the class that invoking log
     * @param methodName - name of the method where log come from
     * @param device - device whose name, address and bond state are added to the message
     * @param message - message to write to log
     */
    void debugDevice(String tag, String methodName, BluetoothDevice device, String message);

    /**
     * Log simple verbose message without a device object.
     *
     * @param tag - TAG where log come from
     * @param methodName - name of the method where log come from
     * @param deviceName - name of the device
     * @param deviceAddress - address of the device
     * @param message - message to write to log
     */
    void verbose(String tag, String methodName, String deviceName, String deviceAddress, String message);

    /**
     * Log simple info message without a device object.
     *
     * @param tag - TAG where log come from
     * @param methodName - name of the method where log come from
     * @param deviceName - name of the device
     * @param deviceAddress - address of the device
     * @param message - message to write to log
     */
    void info(String tag, String methodName, String deviceName, String deviceAddress, String message);

    /**
     * Log simple error message without a device object.
     *
     * @param tag - TAG where log come from
     * @param methodName - name of the method where log come from
     * @param deviceName - name of the device
     * @param deviceAddress - address of the device
     * @param message - message to write to log
     */
    void error(String tag, String methodName, String deviceName, String deviceAddress, String message);

    /**
     * Log simple debug message without a device object.
     *
     * @param tag - TAG where log come from
     * @param methodName - name of the method where log come from
     * @param deviceName - name of the device
     * @param deviceAddress - address of the device
     * @param message - message to write to log
     */
    void debug(String tag, String methodName, String deviceName, String deviceAddress, String message);

    /**
     * Log error message with a throwable, without a device object.
     *
     * @param tag - TAG where log come from
     * @param methodName - name of the method where log come from
     * @param deviceName - name of the device
     * @param deviceAddress - address of the device
     * @param message - message to write to log
     */
    public void errorThrowable(String tag, String methodName, String deviceName, String deviceAddress, String message, Throwable throwable);

    /**
     * Log simple verbose message with device key values.
     *
     * @param tag - tag that should be passed, of the class that invoking log
     * @param methodName - name of the method where log come from
     * @param device - device whose name, address and bond state are added to the message
     * @param message - message to write to log
     */
    void verboseDevice(String tag, String methodName, BluetoothDevice device, String message);

    /**
     * Log simple info message with device key values. If null is passed, empty values are written instead.
     *
     * @param tag - tag that should be passed, of the class that invoking log
     * @param methodName - name of the method where log come from
     * @param device - device whose name, address and bond state are added to the message
     * @param message - message to write to log
     */
    void infoDevice(String tag, String methodName, BluetoothDevice device, String message);

    /**
     * Log simple error message with device key values.
     *
     * @param tag - tag that should be passed, of the class that invoking log
     * @param methodName - name of the method where log come from
     * @param device - device whose name, address and bond state are added to the message
     * @param message - message to write to log
     */
    void errorDevice(String tag, String methodName, BluetoothDevice device, String message);

    /**
     * Log error message with a throwable and device key values.
     *
     * @param tag - tag that should be passed, of the class that invoking log
     * @param methodName - name of the method where log come from
     * @param device - device whose name, address and bond state are added to the message
     * @param message - message to write to log
     */
    void errorDeviceThrowable(String tag, String methodName, BluetoothDevice device, String message, Throwable throwable);

    /**
     * Writes a mark entry to the log.
     *
     * @param message - message to write to log
     */

    void logMark(String message);

    default void debug(String tag, String methodName, BluetoothDevice device, String message) {
        debugDevice(tag, methodName, device, message);
    }

    default void info(String tag, String methodName, BluetoothDevice device, String message) {
        infoDevice(tag, methodName, device, message);
    }

    default void warn(String tag, String methodName, BluetoothDevice device, String message) {
        warnDevice(tag, methodName, device, message);
    }

    default void warn(String tag, String methodName, BluetoothDevice device, String message, Throwable throwable) {
        warnDevice(tag, methodName, device, message + ": " + throwable);
    }

    default void error(String tag, String methodName, BluetoothDevice device, String message) {
        errorDevice(tag, methodName, device, message);
    }

    default void error(String tag, String methodName, BluetoothDevice device, String message, Throwable throwable) {
        errorDeviceThrowable(tag, methodName, device, message, throwable);
    }

    default void error(String tag, String methodName, String deviceName, String deviceAddress, String message, Throwable throwable) {
        errorThrowable(tag, methodName, deviceName, deviceAddress, message, throwable);
    }
}
