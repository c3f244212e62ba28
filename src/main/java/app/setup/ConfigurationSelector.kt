/*
 * Chooses which model ensemble the SDK starts with by comparing the version numbers of four
 * sources: pointed to URIs, the installed cache, the shipped assets and the delivered URIs. All
 * four are loaded first, and a source that yields no ensemble counts as version 0. The if-chain
 * then hands the winning ensemble to the ConfigurationListener and returns the status that call
 * gives back. Pointed to files are checked before any version comparison, and when no branch can
 * choose an ensemble, a failed status is built here instead.
 */
package app.setup

import ai.jalbevan.passiosdk.R
import ai.jalbevan.passiosdk.core.config.JalbevanMode
import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import android.content.Context
import android.net.Uri
import app.auth.LicenseConfig
import app.config.LicensingError
import app.fileutil.Logger
import app.files.ModelFileStore
import app.listener.ConfigurationListener

/*
 *
 * Selects which models version the SDK is configured with.
 *
 */
object ConfigurationSelector {

    /**
     * Configures the SDK with the models version chosen from pointed to, installed, shipped and delivered files.
     *
     * @param context   The context of your application
     * @param fileManager The file manager, used to access file storage
     * @param committedFiles URIs of the delivered model files
     * @param pointedFiles URIs of the pointed to model files
     * @param licenseConfiguration The license configuration
     * @param configurationListener The listener that configures the SDK with the selected ensemble
     */
    fun selectConfiguration(
        context: Context,
        fileManager: ModelFileStore,
        committedFiles: List<Uri>,
        pointedFiles: List<Uri>,
        licenseConfiguration: LicenseConfig,
        configurationListener: ConfigurationListener
    ): JalbevanStatus {
        // Resolve versions
        val installedEnsemble = fileManager.loadFromCache(context)
        val internalEnsemble = ModelFileStore.loadFromAssets(context)
        val refreshableEnsemble = ModelFileStore.loadFromUris(committedFiles)
        val pointedEnsemble = ModelFileStore.loadFromUris(pointedFiles)
        // A null ensemble becomes version 0, so a source that failed to load loses to any source
        // with a positive version.
        val installedVersion = installedEnsemble?.ensembleVersion ?: 0
        val internalVersion = internalEnsemble?.ensembleVersion ?: 0
        val refreshableVersion = refreshableEnsemble?.ensembleVersion ?: 0
        val pointedVersion = pointedEnsemble?.ensembleVersion ?: 0
        Logger.log(
            this::class.java.simpleName,
            "Delivered: $refreshableVersion"
        )
        Logger.log(this::class.java.simpleName, "Shipped: $internalVersion")
        Logger.log(
            this::class.java.simpleName,
            "Installed: $installedVersion"
        )
        Logger.log(this::class.java.simpleName, "Pointed to: $pointedVersion")
        // A positive pointed to version wins even when the installed, shipped or delivered version
        // is higher.
        return if (pointedVersion > 0) {
            Logger.log(this::class.java.simpleName, "Init with pointed to files")
            configurationListener.configureEnsembleFromUris(
                context,
                licenseConfiguration,
                pointedEnsemble!!,
                pointedFiles
            )
        } else if (installedVersion >= internalVersion && installedVersion >= refreshableVersion && installedVersion != 0) {
                // Installed files win ties: installed 3, shipped 3, delivered 2 takes this branch,
                // and the nonzero check keeps an empty cache from winning when every version is 0.
                Logger.log(this::class.java.simpleName, "Init with installed files")
                configurationListener.configureEnsembleFallback(
                    context,
                    licenseConfiguration,
                    installedEnsemble!!
                )
            } else if (internalVersion > installedVersion && internalVersion >= refreshableVersion ) {
                // Shipped files beat delivered ones on a tie but lose to installed ones on a tie:
                // installed 2, shipped 4, delivered 4 selects shipped.
                Logger.log(
                    this::class.java.simpleName,
                    "Init with shipped files"
                )
                configurationListener.configureEnsemble(
                    context,
                    licenseConfiguration,
                    internalEnsemble!!
                )
            } else if (refreshableVersion > installedVersion) {
                // Reached when delivered is strictly newest, for example installed 2, shipped 3,
                // delivered 5.
                Logger.log(
                    this::class.java.simpleName,
                    "Init with delivered files"
                )
                // The delivered files are copied through the file store first, and then configured
                // through the same fallback call used for installed files.
                fileManager.copyFiles(context, committedFiles)
                configurationListener.configureEnsembleFallback(
                    context,
                    licenseConfiguration,
                    refreshableEnsemble!!
                )
            } else
                if (internalVersion == 0 && refreshableVersion == 0) {
                    // When neither shipped nor delivered files gave a version, the result is a
                    // failed status with NO_MODELS_FILES_FOUND and a message from string
                    // resources, not an exception.
                    JalbevanStatus().apply {
                        this.mode = JalbevanMode.FAILED_TO_CONFIGURE
                        this.error = LicensingError.NO_MODELS_FILES_FOUND
                        this.debugMessage =
                            context.getString(R.string.no_models_files_found)
                    }
                } else throw IllegalStateException("Could not resolve file version!")
    }
}
