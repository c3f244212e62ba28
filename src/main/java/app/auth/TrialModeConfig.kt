/*
 * Wraps a JSON string as a JSONObject; construction throws JSONException when the string is not a
 * JSON object.
 */
package app.auth

import org.json.JSONObject

class TrialModeConfig(json: String) : JSONObject(json)
