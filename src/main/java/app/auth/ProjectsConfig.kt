/*
 * Hands each project entry to optObject with its config constructor, keeping only the platform
 * result; fridge is given to both FridgeConfig and FridgeToggleConfig.
 */
package app.auth

import app.fileutil.optObject
import org.json.JSONObject

class ProjectsConfig(json: String) : JSONObject(json) {
    init {
        optObject(this, "remodelAR", ::RemodelArConfig)
        optObject(this, "airfryer", ::AirFryerConfig)
        optObject(this, "fridge", ::FridgeConfig)
        optObject(this, "fridge", ::FridgeToggleConfig)
        optObject(this, "nutrition", ::NutritionConfig)
    }

    val platform: PlatformConfig? = optObject(this, "platform", ::PlatformConfig)
}
