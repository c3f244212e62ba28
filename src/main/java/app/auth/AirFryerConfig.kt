/*
 * Checks an air fryer entry when built: a missing enabled throws, while the other flags go through
 * tryGetBoolean and their results are dropped.
 */
package app.auth

import app.fileutil.tryGetBoolean
import org.json.JSONObject

class AirFryerConfig(json: String) : JSONObject(json) {

    init {
        getBoolean("enabled")
        tryGetBoolean(this, "nutritionDB")
        tryGetBoolean(this, "openfoodDB")
        tryGetBoolean(this, "volume")
        tryGetBoolean(this, "amount")
    }
}
