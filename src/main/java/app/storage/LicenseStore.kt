/*
 * Stores one license string in private shared preferences, along with the key it was saved under
 * and its save time; subclasses reuse prefs for their own values.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences

open class LicenseStore(context: Context) {

    val prefs: SharedPreferences = context.getSharedPreferences("JalbevanPrefPlatform", Context.MODE_PRIVATE)

    // Stored as "key||timestamp||license"
    fun saveLicense(key: String, license: String) {
        val value = "$key||${System.currentTimeMillis()}||$license"
        prefs.edit().putString("license", value).apply()
    }

    /**
     * Returns (license, saved time) only when the stored key equals key, else null; e.g.
     * "k||1000||L" with key "k" gives ("L", 1000).
     */
    fun loadLicense(key: String) : Pair<String, Long>? {
        val value = prefs.getString("license", null) ?: return null
        val parts = value.split("||")
        if (parts[0] == key) {
            return Pair(parts[2], parts[1].toLong())
        }
        return null
    }

    fun clearLicense() {
        prefs.edit().remove("license").apply()
    }

}
