package ai.jalbevan.passiosdk.platform.arch

import org.json.JSONObject

/**
 * Every getter below parses lazily, so a missing key throws JSONException on first access rather
 * than at construction.
 */
class LabelMetadata(val jalbevanID: String, val json: String) : JSONObject(json) {
    val labelId: String by lazy { getString("labelId") }
    val path: String by lazy { getString("path") }
    val displayName: String by lazy { getString("displayName") }
    val description: String by lazy { getString("description") }
    val synonyms: Map<String, List<Synonym>> by lazy {
        // LinkedHashMap keeps the keys in the object's own iteration order.
        val map = LinkedHashMap<String, List<Synonym>>()
        // Every top-level key whose value is an array is read as an array of synonym objects; the
        // label's own fields, such as labelId, are skipped.
        val keys = keys()
        while (keys.hasNext()) {
            val entity = keys.next()
            val list = (optJSONArray(entity) ?: continue).run {
                val list = ArrayList<Synonym>()
                for (i in 0 until length()) {
                    list.add(
                        Synonym(
                            getJSONObject(i).toString()
                        )
                    )
                }
                return@run list
            }
            map[entity] = list
        }
        return@lazy map
    }
}
