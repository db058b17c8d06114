/*
 * Posts a JSON string to apiUrl's scan endpoint with apiKey as Authorization and returns the HTTP
 * status code.
 */
package de.telbezo.eTicketVerification.database.uploadhandler

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class TicketUploadHandler(private val apiUrl: String, private val apiKey: String) {
    private val client = OkHttpClient()

    fun sendTickets(data: String): Int {
        return try {
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val body: RequestBody = data.toRequestBody(mediaType)
            val request = Request.Builder()
                .url("$apiUrl/scan")
                .addHeader("Authorization", apiKey)
                .post(body)
                .build()

            // execute blocks the calling thread; use closes the response once its code is read.
            client.newCall(request).execute().use { response -> return response.code }
        } catch (e: Exception) {
            // Any exception from building or running the request yields 444 in place of a status
            // code.
            444
        }
    }
}
