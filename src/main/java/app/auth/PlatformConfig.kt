/*
 * Keeps the required enabled flag, read once at construction.
 */
package app.auth

import org.json.JSONObject

class PlatformConfig(json: String) : JSONObject(json) {
    val enabled = getBoolean("enabled")
}
