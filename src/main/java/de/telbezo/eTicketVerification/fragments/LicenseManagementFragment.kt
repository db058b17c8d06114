/*
 * Screen for licensing a device. onCreateView shows the build version and reads the stored device
 * data from "DtktPrefs". A non-empty device id shows the licensed status and hides the register
 * button. Otherwise the button opens a dialog whose confirm action posts the entered name and
 * license key to the API. Replies are handled asynchronously by the licensing and unlicensing
 * callbacks, which write the preferences that this screen reads the next time it is created.
 */
package de.telbezo.eTicketVerification.fragments

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import de.telbezo.eTicketVerification.R
import de.telbezo.eTicketVerification.databinding.FragmentLicenseManagementBinding
import de.telbezo.eTicketVerification.util.ApiUrl
import java.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class LicenseManagementFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val fragmentBinding = DataBindingUtil.inflate<ViewDataBinding>(
            inflater, R.layout.fragment_license_management, container, false
        ) as FragmentLicenseManagementBinding

        fragmentBinding.buildVersion.text = context?.getString(R.string.build_version, "1.0.75")

        val sharedPreferences = this.context?.getSharedPreferences("DtktPrefs", Context.MODE_PRIVATE)
        val deviceId = sharedPreferences?.getString("deviceId", "")
        val companyName = sharedPreferences?.getString("companyName", "")
        val deviceName = sharedPreferences?.getString("deviceName", "")

        // Unlicensing stores empty strings, so after it this check falls through to the register
        // branch.
        if (deviceId != "") {
            fragmentBinding.licensingStatusValue.text = context?.getString(R.string.device_licenced, deviceName, companyName) ?: ""

            fragmentBinding.deviceRegisterButton.visibility = View.GONE
        } else {
            fragmentBinding.deviceRegisterButton.setOnClickListener {
                val builder = AlertDialog.Builder(activity)
                val dialogView = inflater.inflate(R.layout.dialog_license_entry, null)

                builder.setView(dialogView)
                    .setPositiveButton(R.string.licensing_dialog_confirm) { _, _ ->
                        val deviceNameInput = dialogView.findViewById<EditText>(R.id.deviceNameInput)
                        val licenseKeyInput = dialogView.findViewById<EditText>(R.id.licenseKeyInput)

                        // The field text is read inside deviceLicencing, and empty fields are
                        // still sent as empty strings.
                        deviceLicencing(requireContext(), deviceNameInput, licenseKeyInput)
                    }
                    .setNegativeButton(R.string.dialog_cancel) { _, _ ->
                    }
                    .show()
            }
        }

        return fragmentBinding.root
    }

    /**
     * Sends an authenticated DELETE for the given device id. On success, the callback clears the
     * stored device data.
     */
    private fun deviceUnLicencing(context: Context, deviceId: String) {
        val sharedPreferences = this.context?.getSharedPreferences("DtktPrefs", Context.MODE_PRIVATE)
        // The account API key is stored Base64-encoded
        val key = sharedPreferences?.getString("accountApiKey", "")
        // Reverses the encoding applied by DeviceLicencingCallback before the key is sent as the
        // Authorization header.
        val apiKey = String(Base64.getDecoder().decode(key))

        val client = OkHttpClient()

        val unlinkingRequest = Request.Builder()
            .url(ApiUrl.dtktApiUrl + deviceId)
            .addHeader("Authorization", apiKey)
            .delete()
            .build()

        // enqueue runs the call on OkHttp's dispatcher threads, so the callback has to switch to
        // the UI thread itself before showing toasts.
        client.newCall(unlinkingRequest).enqueue(DeviceUnLicencingCallback(sharedPreferences, this@LicenseManagementFragment))
    }

    /**
     * Builds a JSON body with license and name fields from the dialog and POSTs it to the device
     * endpoint. The callback then stores the returned id, company name and key.
     */
    private fun deviceLicencing(context: Context, deviceNameInput: EditText, licenseKeyInput: EditText) {
        val deviceName = deviceNameInput.text.toString()
        val licenseKey = licenseKeyInput.text.toString()

        val client = OkHttpClient()

        val linkingContent = JSONObject().apply {
            put("license", licenseKey)
            put("name", deviceName)
        }
        val linkingContentJson = linkingContent.toString()
        val body = linkingContentJson.toRequestBody("application/json;charset=utf-8".toMediaType())
        val linkingRequest = Request.Builder()
            .post(body)
            .url(ApiUrl.dtktApiUrl + "/device")
            .addHeader("Authorization", "YOUR_API_KEY")
            .build()

        // The callback stores the device name typed here, not a name taken from the response.
        client.newCall(linkingRequest).enqueue(DeviceLicencingCallback(context, deviceName))
    }
}
