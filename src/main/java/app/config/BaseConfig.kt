package app.config

import android.content.Context
import android.net.Uri

/**
 * What every SDK configuration carries: the application context, the developer key, the delivered
 * model files and whether debug logging is on.
 */
open class BaseConfig(val appContext: Context, val key: String) {
    var localFiles: List<Uri>? = null
    var debugMode: Boolean = false
}
