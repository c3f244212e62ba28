/*
 * Records, per event name, the last time an event was reported, in the same preferences file as
 * LicenseStore; unset events read as 0.
 */
package app.storage

import android.content.Context

class ReportTimestampStore(context: Context) : LicenseStore(context) {

    fun getLastReported(eventName: String): Long {
        return prefs.getLong("lastReported~$eventName", 0)
    }

    fun setLastReported(eventName: String, timestamp: Long) {
        prefs.edit().putLong("lastReported~$eventName", timestamp).apply()
    }

}
