/*
 * Parses a license document eagerly; initializers run top to bottom, so the first missing required
 * field throws JSONException and stops construction.
 */
package app.auth

import org.json.JSONObject

class LicenseConfig(private val json: String) : JSONObject(json) {

    val credentials = KeyPairConfig(getJSONObject("configurationsFile").toString())

    val until: String = getString("until")

    /**
     * getJSONObject throws if "trialMode" is missing or null
     * */
    init {
        TrialModeConfig(getJSONObject("trialMode").toString())
    }

    val daysToCheckLicense = getInt("daysToCheckLicense")
    val projects = ProjectsConfig(getJSONObject("projects").toString())

    init {
        getString("developer")
    }

    /**
     * Returns the raw input, keeping its formatting and key order.
     */
    override fun toString(): String {
        return json
    }
}
