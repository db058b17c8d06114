/*
 * Picks the license type: any stored account API key means BUSINESS, whatever the installer.
 * Otherwise an install from a Play Store installer package means SINGLE, and anything else is
 * UNLICENSED.
 */
package de.telbezo.eTicketVerification.util

import android.content.Context

fun getActiveLicenseType(context: Context) : LicenseType {
    val sharedPref = context.getSharedPreferences("DtktPrefs", Context.MODE_PRIVATE)
    // Any stored value, even an empty one, counts as a business license.
    val apikey = sharedPref?.getString("accountApiKey", null)
    if(apikey != null){
        return LicenseType.BUSINESS
    }
    val installerPacks = listOf("com.android.vending", "com.google.android.feedback")
    val installerPackageName = context.packageManager?.getInstallerPackageName(context.packageName)
    val installedPlay = installerPackageName != null
            && installerPacks.contains(installerPackageName)
    if(installedPlay){ //installed from google play store = single license
        return LicenseType.SINGLE
    }
    return LicenseType.UNLICENSED
}
