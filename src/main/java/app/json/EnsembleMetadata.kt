/*
 * Wraps the ensemble metadata JSON and parses its version, architecture and label entries lazily
 * on first access, so missing keys surface as JSONException only then.
 */
package app.json

import ai.jalbevan.passiosdk.platform.arch.LabelMetadata
import org.json.JSONObject

class EnsembleMetadata(json: String) : JSONObject(json) {

    private val projectId: String by lazy { getString("projectId") }
    val ensembleVersion: Int by lazy { getInt("ensembleVersion") }
    val architecture: Architecture by lazy { Architecture(getJSONObject("architecture").toString()) }
    val labelMetadata: List<LabelMetadata> by lazy {
        val list = ArrayList<LabelMetadata>()
        // Each key of this object becomes one LabelMetadata with its value re-serialized; a
        // non-object value throws.
        val jsonObject = getJSONObject("labelMetadata")
        val jsonKeys = jsonObject.keys()
        while (jsonKeys.hasNext()) {
            val key = jsonKeys.next()
            val value = jsonObject.getJSONObject(key).toString()
            list.add(LabelMetadata(key, value))
        }
        list
    }
}
