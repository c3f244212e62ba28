package app.listener

import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import android.content.Context
import android.net.Uri
import app.auth.LicenseConfig
import app.json.EnsembleMetadata

/**
 * Configures the SDK with the ensemble that ConfigurationSelector picked.
 */
interface ConfigurationListener {
    /** Shipped files, loaded from the assets. */
    fun configureEnsemble(context: Context, licenseConfiguration: LicenseConfig, ensemble: EnsembleMetadata): JalbevanStatus

    /** Installed or delivered files, loaded from the model files directory. */
    fun configureEnsembleFallback(context: Context, licenseConfiguration: LicenseConfig, ensemble: EnsembleMetadata): JalbevanStatus

    /** Pointed-to files, loaded from their URIs. */
    fun configureEnsembleFromUris(context: Context, licenseConfiguration: LicenseConfig, ensemble: EnsembleMetadata, uris: List<Uri>): JalbevanStatus
}
