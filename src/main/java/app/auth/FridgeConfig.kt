/*
 * Checks a fridge entry when built: a missing enabled throws, while the barcode, packaged food and
 * database flags go through tryGetBoolean unkept.
 */
package app.auth

import app.fileutil.tryGetBoolean
import org.json.JSONObject

class FridgeConfig(json: String) : JSONObject(json) {

    init {
        getBoolean("enabled")
        tryGetBoolean(this, "nutritionDB")
        tryGetBoolean(this, "openfoodDB")
        tryGetBoolean(this, "barcode")
        tryGetBoolean(this, "packagedFood")
    }
}
