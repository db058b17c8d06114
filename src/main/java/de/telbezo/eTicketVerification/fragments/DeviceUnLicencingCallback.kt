/*
 * Handles the reply to a device-unlicensing request. A successful status blanks the four device
 * keys in the given preferences and shows a confirmation toast. An error status or a network
 * failure shows an error toast. Toasts run on the UI thread through the fragment's context, and
 * are skipped when the fragment has no context or its context is not an AppCompatActivity.
 */
package de.telbezo.eTicketVerification.fragments

import android.content.SharedPreferences
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import de.telbezo.eTicketVerification.R
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class DeviceUnLicencingCallback(private val sharedPreferences: SharedPreferences?, private val fragment: LicenseManagementFragment) : Callback {
    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (response.isSuccessful) {
                sharedPreferences?.edit()?.apply {
                    // The keys are set to empty strings, not removed. LicenseManagementFragment
                    // treats an empty deviceId as unlicensed and shows the register button again.
                    putString("deviceId", "")
                    putString("deviceName", "")
                    putString("companyName", "")
                    putString("accountApiKey", "")

                    apply()
                }

                (fragment.context as? AppCompatActivity)?.runOnUiThread {
                    Toast.makeText(fragment.context, fragment.context?.getString(R.string.device_unlicenced) ?: "", Toast.LENGTH_SHORT).show()
                }
            } else {
                (fragment.context as? AppCompatActivity)?.runOnUiThread {
                    Toast.makeText(fragment.context, R.string.device_licence_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        (fragment.context as? AppCompatActivity)?.runOnUiThread {
            Toast.makeText(fragment.context, R.string.device_licence_error, Toast.LENGTH_SHORT).show()
        }
    }
}
