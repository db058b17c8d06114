package de.telbezo.eTicketVerification.util

import android.content.Context
import de.telbezo.eTicketVerification.fragments.DeviceLicencingCallback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Registers a Sunmi or Telpo device by its serial number with the device API while no device id is
 * stored. The answer is handled as a registration from the licence screen: only a successful one
 * stores a device id and key.
 */
fun deviceLicencing(context: Context) {
    val sharedPreferences = context.getSharedPreferences("DtktPrefs", Context.MODE_PRIVATE)
    val serialNumber = GetSNR().getSerialNumber()
    if (sharedPreferences.getString("deviceId", "") != "" || serialNumber.isNullOrEmpty()) {
        return
    }
    val body = JSONObject().put("serial", serialNumber).put("name", serialNumber).toString()
        .toRequestBody("application/json;charset=utf-8".toMediaType())
    val request = Request.Builder().post(body).url(ApiUrl.dtktApiUrl + "/device").build()
    OkHttpClient().newCall(request).enqueue(DeviceLicencingCallback(context, serialNumber))
}
