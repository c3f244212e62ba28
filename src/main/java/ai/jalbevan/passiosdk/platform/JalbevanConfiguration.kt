/*
 * Extends BaseConfig with an optional project id and file Uris, both null until set.
 */
package ai.jalbevan.passiosdk.platform

import android.content.Context
import android.net.Uri

import app.config.BaseConfig

class JalbevanConfiguration: BaseConfig{

    /**
     * @param appContext android application context
     * @param key SDK key
     */
    constructor(appContext: Context, key: String) : super(appContext, key)

    var projectId: String? = null
    var pointToFiles: List<Uri>? = null

    /**
     * Prints only localFiles and debugMode from BaseConfig, leaving out projectId and
     * pointToFiles.
     */
    override fun toString(): String {
        return "localFiles: ${this.localFiles}, debugMode: ${this.debugMode}"
    }

}
