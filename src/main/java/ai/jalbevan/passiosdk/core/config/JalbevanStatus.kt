/*
 * Holds the SDK's configuration state as a mode plus optional details. Each field starts at
 * NOT_READY or null and can only be set inside the module, so outside callers just read it.
 */
package ai.jalbevan.passiosdk.core.config

import app.config.LicensingError

class JalbevanStatus {
    var mode: JalbevanMode = JalbevanMode.NOT_READY
        internal set

    var missingFiles : List<String>? = null
        internal set

    var debugMessage : String? = null
        internal set

    var activeModels: Int? = null
        internal set

    var error: LicensingError? = null
        internal set

    companion object {
        fun createFailed(errorType: LicensingError, message: String) : JalbevanStatus {
            val status = JalbevanStatus()
            status.mode = JalbevanMode.FAILED_TO_CONFIGURE
            status.error = errorType
            status.debugMessage = message
            return status
        }
    }

    /**
     * The printout leaves out error, so a failed status shows its mode and message but not its
     * LicensingError.
     */
    override fun toString(): String {
        return "mode: ${mode}, missingFiles: ${missingFiles}, debugMessage: ${debugMessage}, activeModels: ${activeModels}"
    }
}
