/*
 * Helpers that return null instead of throwing JSONException when a key is missing or holds an
 * unsuitable value.
 */
package app.fileutil

import app.json.Architecture
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal fun tryGetBoolean(json: JSONObject, name: String): Boolean? {
    return try {
        json.getBoolean(name)
    } catch (e: JSONException) {
        null
    }
}

//This function is for working with singular JsonObject not for array
internal fun <T : JSONObject> optObject(parent: JSONObject, key: String, factory: (String) -> T): T? {
    val jsonObjectRaw = try {
        parent.getString(key)
    } catch (e: JSONException) {
        null
    }
    // factory gets the member's string form and its result is returned; when the key is missing,
    // factory is never called.
    return jsonObjectRaw?.let { factory(it) }
}

internal fun Architecture.optStructureArray(): JSONArray? = try {
    getJSONArray("structure")
} catch (e: JSONException) {
    null
}
