/*
 * Formats Bluetooth-related log entries as "[file]:[method[line]]-[name]:[address]:[state] ->
 * message" and hands them, with priority and tag, to the BaseLogger it extends. Every logging
 * method except logMark ends in one of five level-specific *Detailed methods. Those check
 * Log.isLoggable, build the text and pass it to writeLog. The error method uses the supplied
 * method name, and the others read the calling frame from the thread's stack. writeLog walks the
 * stack again to choose a source frame for logWithSource, or else uses logWithoutSource.
 */
package de.lanbera.airiddriverandroid.logging;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

public final class ContextLogger extends BaseLogger implements Logger {

    public ContextLogger(Context context) {
        // The context goes only to BaseLogger; this class declares no fields of its own.
        super(context);
    }

    /**
     * Nothing is built unless Log.isLoggable allows DEBUG for the tag; Android's default threshold
     * is INFO, so these are dropped until the tag's level is lowered. Null name, address or state
     * print as N/A.
     */
    public void debugDetailed(String tag, String methodName, String deviceName, String deviceAddress, String deviceState, String message) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Index 5 is a fixed distance from the top of this thread's stack, so it names the
            // intended caller only while the call path through the public methods keeps its depth;
            // adding a wrapper layer shifts it.
            String[] caller = callerInfo(stack, 5);

            if (caller != null && caller.length > 0) {
                writeLog(Log.DEBUG, tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", caller[0], caller[1], deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            } else {
                // Fallback for a stack of six frames or fewer: the supplied methodName fills the
                // first slot and the line slot reads N/A.
                writeLog(Log.DEBUG, tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", methodName, "N/A", deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            }
        }
    }

    /**
     * Same flow as debugDetailed at INFO, which passes Log.isLoggable by default.
     */
    public void infoDetailed(String tag, String methodName, String deviceName, String deviceAddress, String deviceState, String message) {
        if (Log.isLoggable(tag, Log.INFO) ) {
            final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            String[] caller = callerInfo(stack, 5);

            if (caller != null && caller.length > 0) {
                writeLog(Log.INFO, tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", caller[0], caller[1], deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            } else {
                writeLog(Log.INFO, tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", methodName, "N/A", deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            }
        }
    }

    public void warnDetailed(String tag, String methodName, String deviceName, String deviceAddress, String deviceState, String message) {
        if (Log.isLoggable(tag, Log.WARN) ) {
            final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            String[] caller = callerInfo(stack, 5);
            if (caller != null && caller.length > 0) {
                writeLog(Log.WARN, tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", caller[0], caller[1], deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            } else {
                writeLog(Log.WARN, tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", methodName, "N/A", deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            }
        }
    }

    /**
     * No stack lookup at this level: the first slot is always methodName and the second always
     * N/A.
     */
    public void errorDetailed(String tag, String methodName, String deviceName, String deviceAddress, String deviceState, String message, Throwable throwable) {
        if (Log.isLoggable(tag, Log.ERROR)) {
            if (throwable != null) {
                // The throwable is joined by its toString directly after the message, with no
                // separator, so only its class and message appear, not its stack trace.
                writeLog(Log.ERROR, tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", methodName, "N/A", deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message) + throwable);
            } else {
                writeLog(Log.ERROR, tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", methodName, "N/A", deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            }
        }
    }

    /**
     * Same flow as debugDetailed at VERBOSE, which Log.isLoggable rejects unless the tag's level
     * is set that low.
     */
    public void verboseDetailed(String tag, String methodName, String deviceName, String deviceAddress, String deviceState, String message) {
        if (Log.isLoggable(tag, Log.VERBOSE) ) {
            final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            String[] caller = callerInfo(stack, 5);
            if (caller != null && caller.length > 0) {
                writeLog(Log.VERBOSE, tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", caller[0], caller[1], deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            } else {
                writeLog(Log.VERBOSE, tag, String.format("[%s]:[%s]-[%s]:[%s]:[%s] -> %s", methodName, "N/A", deviceName != null ? deviceName : "N/A", deviceAddress != null ? deviceAddress : "N/A", deviceState != null ? deviceState : "N/A", message));
            }
        }
    }

    @Override
    public void warn(String tag, String methodName, String deviceName, String deviceAddress, String message) {
        // Entries without a device carry the literal N/A in the state slot.
        warnDetailed(tag, methodName, deviceName, deviceAddress, "N/A", message);
    }

    @Override
    public void warnDevice(String tag, String methodName, BluetoothDevice device, String message) {
        // A null device gives empty name and address, printed as empty brackets rather than N/A,
        // and state "0". Otherwise the state is the numeric bond state, e.g. 12 for
        // BluetoothDevice.BOND_BONDED. A device whose getName returns null shows N/A.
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
        // The null throwable sends errorDetailed down its plain branch.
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
        // A null array or a depth past the last index gives null, so callers fall back to
        // methodName.
        if (elements != null && elements.length > depth) {
            StackTraceElement element = elements[depth];

            if (element != null) {
                // getFileName may be null for a frame without source info; String.format then
                // prints "null".
                return new String[] { element.getFileName(), elements[depth].getMethodName() + "[" + elements[depth].getLineNumber() + "]" };
            }
        }

        return null;
    }

    // Hands the entry to the base logger, with the calling frame's file, line and method when available.
    private void writeLog(int priority, String tag, String message) {
        // The stack is captured again, so index 4 counts from writeLog's own frame, one deeper
        // than the trace taken in the *Detailed method.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace != null && stackTrace.length > 4) {
            StackTraceElement caller = stackTrace[4];
            logWithSource(caller.getFileName(), caller.getLineNumber(), caller.getClassName() + "." + caller.getMethodName() + "()", tag, priority, message);
        } else {
            // Stacks of five or fewer frames reach BaseLogger without source details.
            logWithoutSource(tag, priority, message);
        }
    }

    @Override
    public void logMark(String message) {
        // Marks skip the isLoggable check and the formatting.
        writeMark(message);
    }

}
