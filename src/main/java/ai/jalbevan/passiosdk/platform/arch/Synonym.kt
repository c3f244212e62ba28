/*
 * Wraps one synonym JSON object; synonymId and synonym are read lazily on first access.
 */
package ai.jalbevan.passiosdk.platform.arch

import org.json.JSONObject

class Synonym(json: String) : JSONObject(json) {
    val synonymId: String by lazy { getString("synonymId") }
    val synonym: String by lazy { getString("synonym") }
}
