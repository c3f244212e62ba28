/*
 * Requires only enabled; getBoolean throws if it is absent.
 */
package app.auth

import org.json.JSONObject

class RemodelArConfig(json: String) : JSONObject(json) {
    init {
        getBoolean("enabled")
    }
}
