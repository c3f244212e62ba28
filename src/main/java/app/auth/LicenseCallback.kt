/*
 * Bridges a network result to AuthenticationService: license bytes go to forwardLicense with the
 * bound service, and a failure message is both logged and passed to notifyListener.
 */
package app.auth

import ai.jalbevan.passiosdk.core.authentication.AuthenticationService
import app.fileutil.Logger
import app.network.ResultCallback

class LicenseCallback(private val service: AuthenticationService) : ResultCallback<ByteArray> {
    override fun onSuccess(result: ByteArray) {
        AuthenticationService.forwardLicense(service, result)
    }

    override fun onError(message: String) {
        Logger.error(AuthenticationService::class.java.simpleName, "Could not fetch license: $message")
        AuthenticationService.notifyListener(service, "Could not fetch license: $message")
    }
}
