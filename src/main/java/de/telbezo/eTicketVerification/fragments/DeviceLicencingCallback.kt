/*
 * Handles the asynchronous HTTP reply to a device-licensing request. On a successful status it
 * parses the JSON body and stores four values in the private "DtktPrefs" preferences: the device
 * id, the device name given to the constructor, the company name and the Base64-encoded API key.
 * It then shows a confirmation toast on the UI thread. An error status or a network failure shows
 * an error toast instead. Toasts appear only when the context is an AppCompatActivity.
 */
package de.telbezo.eTicketVerification.fragments

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import de.telbezo.eTicketVerification.R
import java.io.IOException
import java.util.Base64
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

internal class DeviceLicencingCallback(private val context: Context, private val deviceName: String) : Callback {
    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (response.isSuccessful) {
                // optString returns an empty string for a missing key, so absent fields are stored
                // as empty values instead of raising an error.
                val jsonResponse = JSONObject(response.body?.string().toString())
                val deviceId = jsonResponse.optString("id")
                val companyName = jsonResponse.optString("company_name")
                val resultApiKey = jsonResponse.optString("api_key")

                val sharedPreferences = context.getSharedPreferences("DtktPrefs", Context.MODE_PRIVATE)
                val prefEditor = sharedPreferences.edit()

                prefEditor.putString("deviceId", deviceId)
                prefEditor.putString("deviceName", deviceName)
                prefEditor.putString("companyName", companyName)
                // The key is stored Base64-encoded, so readers must decode it before use, as the
                // unlicensing request in LicenseManagementFragment does.
                prefEditor.putString("accountApiKey", Base64.getEncoder().encodeToString(resultApiKey.toByteArray()))
                prefEditor.apply()

                (context as? AppCompatActivity)?.runOnUiThread {
                    Toast.makeText(context, context.getString(R.string.device_licenced, deviceName, companyName), Toast.LENGTH_SHORT).show()
                }
            } else {
                (context as? AppCompatActivity)?.runOnUiThread {
                    Toast.makeText(context, R.string.device_licence_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        (context as? AppCompatActivity)?.runOnUiThread {
            Toast.makeText(context, R.string.device_licence_error, Toast.LENGTH_SHORT).show()
        }
    }
}
