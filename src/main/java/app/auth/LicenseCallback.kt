package app.auth

import ai.jalbevan.passiosdk.core.authentication.AuthenticationService
import app.fileutil.Logger
import app.network.ResultCallback

class LicenseCallback(private val service: AuthenticationService) : ResultCallback<ByteArray> {
    override fun onSuccess(result: ByteArray) {
        service.forwardLicense(result)
    }

    /**
     * The same message goes both to the log and to the service listener.
     */
    override fun onError(message: String) {
        Logger.error(AuthenticationService::class.java.simpleName, "Could not fetch license: $message")
        service.notifyListener("Could not fetch license: $message")
    }
}
