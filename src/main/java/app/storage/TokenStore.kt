/*
 * Keeps a token and its expiration in the LicenseStore preferences file; getToken gives null and
 * getTokenExpiration gives 0 when nothing was saved.
 */
package app.storage

import android.content.Context

class TokenStore(context: Context) : LicenseStore(context) {

    fun getTokenExpiration(): Long {
        return prefs.getLong("tokenExpiration", 0)
    }

    fun saveToken(token: String, expiration: Long) {
        prefs.edit().putString("token", token).apply()
        prefs.edit().putLong("tokenExpiration", expiration).apply()
    }

    fun getToken(): String? {
        return prefs.getString("token", null)
    }

}
