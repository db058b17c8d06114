/*
 * Reads the device serial number on SUNMI and Telpo-family terminals. SUNMI devices read a system
 * property on Android 11 and newer and use Build.getSerial before that. Telpo-family devices use
 * reflection on SystemProperties from Android 10 on, and below that Build.SERIAL with a fallback.
 * Other brands, and any exception that reaches getSerialNumber, give null.
 */
package de.telbezo.eTicketVerification.util

import android.annotation.SuppressLint
import android.os.Build
import com.common.apiutil.util.SystemUtil

class GetSNR {
    fun getSerialNumber(): String? {
        try {
            if (Build.BRAND == "SUNMI") {
                return getSunmiSN()
            } else if (Build.BRAND == "Telpo" || Build.BRAND == "qti" || Build.MODEL == "T10" || Build.MODEL == "T20") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return getTelpoSerialNumber()
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    var serialno = Build.SERIAL
                    // Build.SERIAL can report "unknown", so the system property is read in that
                    // case.
                    if ("unknown" == serialno) {
                        serialno = getTelpoSerialNumber()
                    }
                    return serialno
                } else {
                    return getTelpoSerialNumber()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    @SuppressLint("PrivateApi")
    private fun getSunmiSN(): String? {
        // SystemProperties is a hidden class, so its static get(String) is reached through
        // reflection.
        val c = Class.forName("android.os.SystemProperties")
        val get = c.getMethod("get", String::class.java)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // sunmi SN
            var SN: String? = null
            try {
                SN = get.invoke(c, "ro.sunmi.serial") as String // 反射调用静态方法
            } catch (e: Exception) {
                e.printStackTrace()
            }
            SN
        } else {
            // An exception here is not caught locally, so the catch in getSerialNumber turns it
            // into null.
            return Build.getSerial()
        }
    }

    @SuppressLint("PrivateApi")
    private fun getTelpoSerialNumber(): String {
        var serialno = ""
        try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)
            serialno = get.invoke(c, "ro.serialno").toString()
            // Some internal models keep the serial in a different property, which replaces the
            // ro.serialno value.
            when (SystemUtil.getInternalModel()) {
                "M1G" -> serialno = get.invoke(c, "persist.sys.serialno").toString()
                "TPX910L" -> serialno = get.invoke(c, "ro.telpo.serialno").toString()
                "TPS530Q" -> serialno = get.invoke(c, "getprop ro.mediatek.platform").toString()
            }
        } catch (e: Exception) {
            // On failure the partly set value is returned, which is empty if the first read
            // failed.
            e.printStackTrace()
        }
        return serialno
    }
}
