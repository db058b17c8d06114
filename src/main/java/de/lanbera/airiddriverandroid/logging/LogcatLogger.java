/*
 * Writes the same bracketed Bluetooth log format straight to logcat through android.util.Log, with
 * no base class and no stored state. The short and device overloads fill in name, address and
 * state, then call one of five level-specific *Detailed methods. Each checks Log.isLoggable for
 * the tag, formats the text and calls Log.d, i, w, e or v. All but the error method read the
 * calling frame from the thread's stack, and the error method uses the caller-supplied method
 * name.
 */
package de.lanbera.airiddriverandroid.logging;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public class LogcatLogger implements Logger {
    public void debugDetailed(String tag, String methodName, String deviceName, String deviceAddress, String deviceState, String message) {
        // Skipped entirely unless DEBUG is loggable for the tag; Android's default threshold is
        // INFO, so debug entries need the tag's level lowered.
        if (Log.isLoggable(tag, Log.DEBUG)) {
            final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Index 5 is a fixed distance from the top of this thread's stack; inserting or
            // removing a call layer between the public method and here changes which frame is
            // named.
            String[] caller = callerInfo(stack, 5);

            if (caller != null && caller.length > 0) {
                Log.d(tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", caller[0], caller[1], deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            } else {
                // Reached when the stack has six frames or fewer: methodName takes the first slot
                // and the line slot reads N/A.
                Log.d(tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", methodName, "N/A", deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            }
        }
    }

    public void infoDetailed(String tag, String methodName, String deviceName, String deviceAddress, String deviceState, String message) {
        // Same flow as debugDetailed at INFO, which passes the default threshold.
        if (Log.isLoggable(tag, Log.INFO) ) {
            final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            String[] caller = callerInfo(stack, 5);

            if (caller != null && caller.length > 0) {
                Log.i(tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", caller[0], caller[1], deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            } else {
                Log.i(tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", methodName, "N/A", deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            }
        }
    }

    public void warnDetailed(String tag, String methodName, String deviceName, String deviceAddress, String deviceState, String message) {
        // Same flow as debugDetailed at WARN.
        if (Log.isLoggable(tag, Log.WARN) ) {
            final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            String[] caller = callerInfo(stack, 5);
            if (caller != null && caller.length > 0) {
                Log.w(tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", caller[0], caller[1], deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            } else {
                Log.w(tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", methodName, "N/A", deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            }
        }
    }

    /**
     * Error entries skip the stack lookup, so the first slot is always methodName and the second
     * always N/A.
     */
    public void errorDetailed(String tag, String methodName, String deviceName, String deviceAddress, String deviceState, String message, Throwable throwable) {
        if (Log.isLoggable(tag, Log.ERROR)) {
            if (throwable != null) {
                // The throwable is passed to Log.e as its own argument, so logcat prints its stack
                // trace below the formatted text.
                Log.e(tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", methodName, "N/A", deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message), throwable);
            } else {
                Log.e(tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", methodName, "N/A", deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            }
        }
    }

    public void verboseDetailed(String tag, String methodName, String deviceName, String deviceAddress, String deviceState, String message) {
        // Same flow at VERBOSE, which Log.isLoggable rejects unless the tag's level is set that
        // low.
        if (Log.isLoggable(tag, Log.VERBOSE) ) {
            final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            String[] caller = callerInfo(stack, 5);
            if (caller != null && caller.length > 0) {
                Log.v(tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", caller[0], caller[1], deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            } else {
                Log.v(tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", methodName, "N/A", deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            }
        }
    }

    @Override
    public void warn(String tag, String methodName, String deviceName, String deviceAddress, String message) {
        // Entries without a device carry the literal N/A as state.
        warnDetailed(tag, methodName, deviceName, deviceAddress, "N/A", message);
    }

    @Override
    public void warnDevice(String tag, String methodName, BluetoothDevice device, String message) {
        // A null device yields empty name and address and state "0"; otherwise the state is the
        // numeric bond state. A null getName result prints as N/A.
        warnDetailed(tag, methodName, device == null ? "" : device.getName(), device != null ? device.getAddress() : "", Integer.toString(device == null ? 0 : device.getBondState()), message);

    }

    @Override
    public void debugDevice(String tag, String methodName, BluetoothDevice device, String message) {
        debugDetailed(tag, methodName, device == null ? "" : device.getName(), device != null ? device.getAddress() : "", Integer.toString(device == null ? 0 : device.getBondState()), message);

    }

    @Override
    public void verbose(String tag, String methodName, String deviceName, String deviceAddress, String message) {
        verboseDetailed(tag, methodName, deviceName, deviceAddress, "N/A", message);
    }

    @Override
    public void info(String tag, String methodName, String deviceName, String deviceAddress, String message) {
        infoDetailed(tag, methodName, deviceName, deviceAddress, "N/A", message);
    }

    @Override
    public void error(String tag, String methodName, String deviceName, String deviceAddress, String message) {
        // The null throwable selects errorDetailed's plain Log.e branch.
        errorDetailed(tag, methodName, deviceName, deviceAddress, "N/A", message, null);
    }

    @Override
    public void debug(String tag, String methodName, String deviceName, String deviceAddress, String message) {
        debugDetailed(tag, methodName, deviceName, deviceAddress, "N/A", message);
    }

    @Override
    public void errorThrowable(String tag, String methodName, String deviceName, String deviceAddress, String message, Throwable throwable) {
        errorDetailed(tag, methodName, deviceName, deviceAddress, "N/A", message, throwable);
    }

    @Override
    public void verboseDevice(String tag, String methodName, BluetoothDevice device, String message) {
        verboseDetailed(tag, methodName, device == null ? "" : device.getName(), device != null ? device.getAddress() : "", Integer.toString(device == null ? 0 : device.getBondState()), message);
    }

    @Override
    public void infoDevice(String tag, String methodName, BluetoothDevice device, String message) {
        infoDetailed(tag, methodName, device == null ? "" : device.getName(), device != null ? device.getAddress() : "", Integer.toString(device == null ? 0 : device.getBondState()), message);
    }

    @Override
    public void errorDevice(String tag, String methodName, BluetoothDevice device, String message) {
        errorDetailed(tag, methodName, device == null ? "" : device.getName(), device != null ? device.getAddress() : "", Integer.toString(device == null ? 0 : device.getBondState()), message, null);

    }

    @Override
    public void errorDeviceThrowable(String tag, String methodName, BluetoothDevice device, String message, Throwable throwable) {
        errorDetailed(tag, methodName, device == null ? "" : device.getName(), device != null ? device.getAddress() : "", Integer.toString(device == null ? 0 : device.getBondState()), message, throwable);
    }

    // Returns the file name and "method[line]" of the stack frame at the given depth, or null if there is none.
    private String[] callerInfo(StackTraceElement[] elements, int depth) {
        // A null array or a depth past the last index gives null, making the caller fall back to
        // methodName.
        if (elements != null && elements.length > depth) {
            StackTraceElement element = elements[depth];

            if (element != null) {
                // getFileName may be null for a frame without source info, and String.format then
                // prints "null".
                return new String[] { element.getFileName(), elements[depth].getMethodName() + "[" + elements[depth].getLineNumber() + "]" };
            }
        }

        return null;
    }

    @Override
    public void logMark(String message) {
        // A mark is an INFO entry under the fixed tag "Log mark", so it appears only when INFO is
        // loggable for that tag. Its N/A method name shows only if the stack lookup fails.
        infoDetailed("Log mark", "N/A", "N/A", "N/A", "N/A", message);
    }
}
