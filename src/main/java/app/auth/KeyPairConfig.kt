/*
 * Reads key1 and key2 eagerly and requires url, throwing JSONException if any is absent.
 */
package app.auth

import org.json.JSONObject

class KeyPairConfig(json: String) : JSONObject(json) {
    val primaryKey: String = getString("key1")
    val secondaryKey: String = getString("key2")

    init {
        getString("url")
    }
}
