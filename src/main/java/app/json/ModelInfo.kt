/*
 * Wraps one model entry JSON; filename and the private fields are read lazily from required keys.
 */
package app.json

import org.json.JSONObject

class ModelInfo(json: String) : JSONObject(json) {

    private val modelTypeName: String by lazy { getString("modelTypeName") }
    val filename: String by lazy { getString("filename") }
    private val stage: Long by lazy { getLong("stage") }

}
