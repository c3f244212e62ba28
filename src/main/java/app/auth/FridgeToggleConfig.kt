/*
 * Requires only enabled, which getBoolean reads and throws on if absent.
 */
package app.auth

import org.json.JSONObject

class FridgeToggleConfig(json: String) : JSONObject(json) {
    init {
        getBoolean("enabled")
    }
}
