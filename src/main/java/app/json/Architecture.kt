/*
 * Wraps one architecture JSON object; each property is parsed on first access, so a missing key
 * throws JSONException then rather than at construction. A null structure array yields an empty
 * modelInfos list.
 */
package app.json

import app.fileutil.optStructureArray
import org.json.JSONObject

class Architecture(json: String) : JSONObject(json) {

    private val id: String by lazy { getString("id") }
    val type: String by lazy { getString("name") }
    val modelInfos: List<ModelInfo> by lazy {
        val list = ArrayList<ModelInfo>()
        val arr = this.optStructureArray()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i).toString()
                list.add(ModelInfo(obj))
            }
        }
        list
    }
}
