package unnamed

import android.util.Log

/**
 * The verifier's log calls, handed on to Android's log.
 */
object Logger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun err(tag: String, message: String) {
        Log.e(tag, message)
    }
}
