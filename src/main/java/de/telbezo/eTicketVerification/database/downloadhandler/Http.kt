/*
 * Performs synchronous OkHttp requests with optional headers and passes each response to a
 * callback. The core readFromUrl catches IOException and non-2xx codes, prints the trace and
 * returns null. The text and byte-stream variants are built on it, and the overloads without a
 * client create a new OkHttpClient for each call.
 */
package de.telbezo.eTicketVerification.database.downloadhandler

import java.io.IOException
import java.io.InputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

// Returns null if the request fails or the response code is not successful.
inline fun <T> OkHttpClient.readFromUrl(url: String, headers: Map<String, String> = mapOf(), process: (Response) -> T) : T? {
    val request = Request.Builder().url(url).also {builder -> headers.forEach{(key,value) -> builder.header(key,value)} }.build()
    try {
        this.newCall(request).execute().use { response ->
            if (!response.isSuccessful)
                // Throwing here sends error status codes into the same catch as network failures,
                // so both return null.
                throw IOException("Unexpected code ${response.code}")
            // use closes the response when process returns, so process must consume the body
            // before then.
            return process(response)
        }
    } catch (e: IOException) {
        e.printStackTrace()
        return null
    }
}

inline fun <T> readFromUrl(url: String, headers: Map<String, String> = mapOf(), process: (Response) -> T) : T? {
    val client = OkHttpClient()
    return client.readFromUrl(url, headers, process)
}

fun OkHttpClient.readTextFromUrl(url: String, headers: Map<String, String> = mapOf()) = readFromUrl(url, headers) { r -> r.body?.string() }

fun readTextFromUrl(url: String, headers: Map<String, String> = mapOf()) = OkHttpClient().readTextFromUrl(url, headers)

/**
 * The stream is closed after process, and a missing body gives null, the same as a failure.
 */
inline fun <T> OkHttpClient.readBytesFromUrl(url: String, headers: Map<String, String> = mapOf(), process: (InputStream) -> T?) = readFromUrl(url, headers) { r -> r.body?.byteStream()?.use(process) }

inline fun <T> readBytesFromUrl(url: String, headers: Map<String, String> = mapOf(), process: (InputStream) -> T?) = OkHttpClient().readBytesFromUrl(url, headers, process)
