// Stand-in for the Telpo T20/T10 device SDK (com.common.apiutil.util): questions about the device's
// system. A JVM host has no hidden-API limit and no Telpo service package.
package com.common.apiutil.util;

public class SystemUtil {
    /** Nothing to lift on a JVM host: reflection is not limited there. */
    public static void releaseReflectionLimit() {
    }

    /** Whether the device's service package is installed; it is on no host but the device. */
    public static boolean isInstallServiceApk() {
        return false;
    }

    /** The device's internal model name: on a host, the model that android.os.Build reports. */
    public static String getInternalModel() {
        return android.os.Build.MODEL;
    }
}
