/*
 * Chooses the runtime permissions for the app by API level. Android 12 (S) and newer get Bluetooth
 * scan, advertise and connect, while older versions get legacy Bluetooth and admin. Camera is
 * included in both cases.
 */
package de.telbezo.eTicketVerification.util

import android.Manifest
import android.os.Build

object PermissionsHelper {

    /**
     * Evaluated once, when the object is first accessed, so the array matches the running device's
     * SDK level.
     */
    val REQUIRED_PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Berechtigungen für Android 12 und neuer
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.CAMERA
        )
    } else {
        // Berechtigungen für ältere Versionen, inklusive Kamera
        arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.CAMERA
        )
    }

    const val REQUEST_CODE_PERMISSIONS = 10
}
