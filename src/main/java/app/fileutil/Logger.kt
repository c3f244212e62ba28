package app.fileutil

import android.util.Log

/**
 * The SDK's log. log and info are written only in debug mode; warn and error always.
 */
object Logger {
    private var debugMode = false

    fun setDebugMode(enabled: Boolean) {
        debugMode = enabled
    }

    fun log(tag: String, message: String) {
        if (debugMode) Log.d(tag, message)
    }

    fun info(tag: String, message: String) {
        if (debugMode) Log.i(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
