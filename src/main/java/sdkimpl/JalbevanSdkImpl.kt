/*
 * Implements the SDK entry point: configure checks the developer key length, sets up the
 * licensing, token and reporting services, then on one background thread authenticates the key and
 * lets ConfigurationSelector choose the models. Each status change goes through setStatus, which
 * stores it in statusRef, posts it to the one status listener on the main executor, and reports
 * activation when detection becomes ready. The camera proxy is shared by the camera methods and
 * the frame classifier, whose results go to the ClassificationListener given to startDetection.
 * configure must run before any call that sets a status or loads an ensemble, because
 * mainThreadExecutor, fileManager and authenticationService are assigned only there.
 */
package sdkimpl

import ai.jalbevan.passiosdk.R
import ai.jalbevan.passiosdk.core.authentication.AuthenticationService
import ai.jalbevan.passiosdk.core.camera.JalbevanCameraViewProvider
import ai.jalbevan.passiosdk.core.camera.JalbevanCameraXProxy
import ai.jalbevan.passiosdk.core.config.JalbevanMode
import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import ai.jalbevan.passiosdk.platform.ClassificationListener
import ai.jalbevan.passiosdk.platform.JalbevanConfiguration
import ai.jalbevan.passiosdk.platform.JalbevanSDK
import ai.jalbevan.passiosdk.platform.JalbevanStatusListener
import android.content.Context
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import app.auth.LicenseConfig
import app.auth.TokenService
import app.camera.CameraFrameClassifier
import app.config.LicensingError
import app.files.ModelFileStore
import app.fileutil.Logger
import app.json.EnsembleMetadata
import app.listener.ConfigurationListener
import app.reporting.Feature
import app.reporting.ReportingService
import app.setup.ConfigurationSelector
import app.storage.LicenseStore
import org.json.JSONObject
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

// Status changes are dispatched to the listener on the main thread executor
internal class JalbevanSdkImpl: JalbevanSDK, ConfigurationListener {


    /**
     * Read by dispatchStatus at the moment each posted status is delivered, not when setStatus is
     * called.
     */
    private var statusListener: JalbevanStatusListener? = null
    /**
     * All three are assigned in configure: the executor and fileManager before the key check, and
     * authenticationService only after the key check passes.
     */
    private lateinit var mainThreadExecutor: Executor
    private lateinit var authenticationService: AuthenticationService
    private lateinit var fileManager: ModelFileStore

    /**
     * Both stay null until the key check passes, and each report call is skipped while
     * eventReporter is null; sdkInfo is the payload sent with every report.
     */
    private var eventReporter: ReportingService? = null
    private var sdkInfo: JSONObject? = null

    private val detectionManager: CameraFrameClassifier

    /**
     * Holds the latest status, which configure reads so that a second call is ignored while one is
     * still in progress.
     */
    private val statusRef = AtomicReference(JalbevanStatus())

    /**
     * Has one thread, so license fetching and the camera and detection reports run one at a time,
     * in the order they were queued.
     */
    private val backgroundExecutor = Executors.newSingleThreadExecutor()

    private val cameraProxy = JalbevanCameraXProxy()

    init {

        with(cameraProxy) {
            // time between the frames
            setTimeBetweenFrames(1000)
        }

        // The classifier is built over the same proxy that startCamera and enableFlashlight drive.
        detectionManager = CameraFrameClassifier(cameraProxy)

    }

    /**
     * A call made while the mode is IS_BEING_CONFIGURED returns at once and never calls
     * onComplete. When the key length check fails, onComplete runs on the caller's thread; the
     * license outcomes post it to the main executor instead.
     */
    override fun configure(jalbevanConfiguration: JalbevanConfiguration, onComplete: (JalbevanStatus) -> Unit) {

        val status = statusRef.get()
        if (status.mode == JalbevanMode.IS_BEING_CONFIGURED) {
            return
        }

        mainThreadExecutor = ContextCompat.getMainExecutor(jalbevanConfiguration.appContext)
        fileManager = ModelFileStore.Factory.create(jalbevanConfiguration.projectId)
        detectionManager.setExecutor(mainThreadExecutor)

        Logger.setDebugMode(jalbevanConfiguration.debugMode)
        Logger.info(JalbevanSdkImpl::class.java.simpleName, "Configure: $jalbevanConfiguration")

        // The current status object is changed in place and then published again, so the listener
        // sees the configuring mode.
        status.mode = JalbevanMode.IS_BEING_CONFIGURED
        setStatus(status)

        // check if the length of developer key is as expected
        if (jalbevanConfiguration.key.length != 44) {
            // For example, a key of 43 or 45 characters fails here with KEY_NOT_VALID before any
            // service is created or any network work is queued.
            val message = jalbevanConfiguration.appContext.getString(R.string.key_not_valid_message)
            val jalbevanStatus = JalbevanStatus.createFailed(LicensingError.KEY_NOT_VALID, message)
            setStatus(jalbevanStatus)
            Logger.error(JalbevanSdkImpl::class.java.simpleName, "Developer key not valid")
            onComplete(jalbevanStatus)
            return
        }

        // The instance is not kept; the only effect here is running its constructor.
        LicenseStore(jalbevanConfiguration.appContext)

        authenticationService = AuthenticationService(jalbevanConfiguration.appContext)

        TokenService.TokenServiceHolder.init(jalbevanConfiguration.appContext)

        // If ANDROID_ID is null, the agent id built in fetchLicense contains the text null.
        val installId = getInstallId(jalbevanConfiguration.appContext)
        eventReporter = ReportingService(jalbevanConfiguration.appContext)

        // The version written here must stay in step with getSDKVersion and with the agent id in
        // fetchLicense.
        sdkInfo = JSONObject().apply {
            put("installid", installId); put("key", jalbevanConfiguration.key)
            put("platform", "Android"); put("product", "PlatformSDK")
            put("version", "2.2.14")
        }

        // Authentication runs off the caller's thread, and onComplete is passed along so that each
        // license outcome can answer it.
        backgroundExecutor.execute {
            fetchLicense(installId, this, jalbevanConfiguration, onComplete)
        }

    }

    /**
     * The camera report is queued on the background thread, and the preview start is posted to the
     * preview view, so it runs on that view's UI thread.
     */
    override fun startCamera(
        jalbevanCameraViewProvider: JalbevanCameraViewProvider,
        displayRotation: Int,
        cameraFacing: JalbevanCameraViewProvider.CameraFacing,
        tapToFocus: Boolean
    ) {
        backgroundExecutor.execute { notifyCameraStarted(this) }

        Logger.info(this::class.java.simpleName, "Start camera")
        cameraProxy.setCameraViewProvider(jalbevanCameraViewProvider)
        jalbevanCameraViewProvider.requestPreviewView().post {
            startCameraPreview(this, displayRotation, cameraFacing, tapToFocus)
        }
    }

    override fun enableFlashlight(enable: Boolean) = cameraProxy.enableFlashlight(enable)

    // a single listener
    override fun setJalbevanStatusListener(jalbevanStatusListener: JalbevanStatusListener?) {
        statusListener = jalbevanStatusListener
    }


    /**
     * Analysis itself is enabled in fetchLicense when a ready status comes back; this call only
     * routes results to the listener.
     */
    override fun startDetection(listener: ClassificationListener) {
        backgroundExecutor.submit { notifyDetectionStarted(this) }
        detectionManager.setClassificationListener(listener)
    }


    /**
     * Only the listener is cleared, so results are dropped; the camera and analysis are not
     * stopped here.
     */
    override fun stopDetection() {
        detectionManager.listenerRef.set(null)
    }

    /**
     * Builds its own store for the given project, so this does not depend on configure. It returns
     * 0 when no ensemble is cached.
     */
    override fun getInstalledVersion(context: Context, projectId: String?): Int {
        return ModelFileStore.Factory.create(projectId).loadFromCache(context)?.ensembleVersion ?: 0
    }

    override fun getSDKVersion(): String = "2.2.14"

    /**
     * The two methods below follow the same pattern. Only the Individual Classifier architecture
     * is accepted, and a false result from the classifier becomes FAILED_TO_CONFIGURE with the
     * ensemble version in debugMessage. The status is returned, not published, and fileManager
     * must already be set by configure.
     */
    override fun configureEnsemble(context: Context, licenseConfiguration: LicenseConfig, ensemble: EnsembleMetadata): JalbevanStatus {

        if (ensemble.architecture.type != "Individual Classifier") {
            return JalbevanStatus.createFailed(LicensingError.INVALID_ARCHITECTURE, "Architecture not supported: ${ensemble.architecture.type}")
        }

        val status = JalbevanStatus()
        if (detectionManager.initialize(context, licenseConfiguration, ensemble, fileManager)) {
            status.mode = JalbevanMode.IS_READY_FOR_DETECTION
            status.activeModels = ensemble.ensembleVersion
        } else {
            status.mode = JalbevanMode.FAILED_TO_CONFIGURE
            status.debugMessage = "Missing files for version: ${ensemble.ensembleVersion}"
        }
        return status
    }

    /**
     * Runs the same checks as configureEnsemble, but the classifier loads through
     * initializeWithDefaults.
     */
    override fun configureEnsembleFallback(context: Context, licenseConfiguration: LicenseConfig, ensemble: EnsembleMetadata): JalbevanStatus {

        if (ensemble.architecture.type != "Individual Classifier") {
            return JalbevanStatus.createFailed(LicensingError.INVALID_ARCHITECTURE, "Architecture not supported: ${ensemble.architecture.type}")
        }

        val status = JalbevanStatus()
        if (detectionManager.initializeWithDefaults(context, licenseConfiguration, ensemble, fileManager)) {
            status.mode = JalbevanMode.IS_READY_FOR_DETECTION
            status.activeModels = ensemble.ensembleVersion
        } else {
            status.mode = JalbevanMode.FAILED_TO_CONFIGURE
            status.debugMessage = "Missing files for version: ${ensemble.ensembleVersion}"
        }

        return status
    }

    /**
     * Runs the same checks, and passes the given uris to the classifier together with the store.
     */
    override fun configureEnsembleFromUris(context: Context, licenseConfiguration: LicenseConfig, ensemble: EnsembleMetadata, uris: List<Uri>): JalbevanStatus {
        if (ensemble.architecture.type != "Individual Classifier") {
            return JalbevanStatus.createFailed(LicensingError.INVALID_ARCHITECTURE, "Architecture not supported: ${ensemble.architecture.type}")
        }

        val status = JalbevanStatus()
        if (detectionManager.initializeFromUris(context, licenseConfiguration, ensemble, fileManager, uris)) {
            status.mode = JalbevanMode.IS_READY_FOR_DETECTION
            status.activeModels = ensemble.ensembleVersion
        } else {
            status.mode = JalbevanMode.FAILED_TO_CONFIGURE
            status.debugMessage = "Missing files for version: ${ensemble.ensembleVersion}"
        }
        return status
    }

    /**
     * Stops detection and ends the background thread once its queued tasks have run. The camera,
     * with its frame thread, stays bound to the app's lifecycle owner until that ends.
     */
    override fun shutDownJalbevanSDK() {
        stopDetection()
        backgroundExecutor.shutdown()
        super.shutDownJalbevanSDK()
    }

    /**
     * Can be called from any thread. statusRef changes at once, listener delivery is posted to the
     * main executor, and ACTIVATION is reported on the calling thread each time a ready status is
     * set.
     */
    private fun setStatus(newStatus: JalbevanStatus) {
        statusRef.set(newStatus)
        mainThreadExecutor.execute {
            dispatchStatus(this, newStatus)
        }
        if (newStatus.mode == JalbevanMode.IS_READY_FOR_DETECTION) {
            eventReporter?.report(sdkInfo, Feature.ACTIVATION)
        }
    }


    /**
     * Runs on backgroundExecutor. The callbacks come from AuthenticationService, so every
     * onComplete is posted to the main executor rather than run on the callback's thread.
     */
    private fun fetchLicense(
        installId: String?,
        sdk: JalbevanSdkImpl,
        jalbevanConfiguration: JalbevanConfiguration,
        onComplete: (JalbevanStatus) -> Unit
    ) {
        val agentId = "PlatformSDK/2.2.14/Android/${installId}"
        sdk.authenticationService.authenticate(jalbevanConfiguration.key, agentId, object : AuthenticationService.AuthenticationListener {
            override fun onLicenseValid(licenseConfiguration: LicenseConfig) {
                Logger.info(this::class.java.simpleName, "On license fetched")
                // A null platform entry counts as not enabled, the same as false.
                if (licenseConfiguration.projects.platform?.enabled == true) {
                    // Null localFiles or pointToFiles become empty lists before the selection.
                    val modelSelection = ConfigurationSelector.selectConfiguration(
                        jalbevanConfiguration.appContext, sdk.fileManager, jalbevanConfiguration.localFiles ?: emptyList(),
                        jalbevanConfiguration.pointToFiles ?: emptyList(),
                        licenseConfiguration, sdk
                    )

                    // The status is published before analysis is enabled and before onComplete, so
                    // the listener sees the ready mode first.
                    sdk.setStatus(modelSelection)
                    if (modelSelection.mode == JalbevanMode.IS_READY_FOR_DETECTION) {
                        sdk.detectionManager.enableAnalysis()
                    }
                    sdk.mainThreadExecutor.execute { onComplete.invoke(modelSelection) }
                } else {
                    Logger.error(this::class.java.simpleName, "License not valid for platform")
                    val jalbevanStatus =
                        JalbevanStatus.createFailed(LicensingError.NOT_LICENSED_FOR_THIS_PROJECT, jalbevanConfiguration.appContext.getString(R.string.key_not_valid_message))
                    sdk.setStatus(jalbevanStatus)
                    sdk.mainThreadExecutor.execute { onComplete(jalbevanStatus) }
                }
            }

            override fun onLicenseError(error: AuthenticationService.AuthenticationError, message: String) {
                // The when is used as an expression, so it must cover every AuthenticationError
                // value; a new value will not compile until it is mapped here.
                val status = when (error) {
                    AuthenticationService.AuthenticationError.DECODING_ERROR -> JalbevanStatus.createFailed(LicensingError.LICENSE_DECODING_ERROR,
                        message)
                    // A NETWORK_ERROR is reported to the app as NO_INTERNET_CONNECTION.
                    AuthenticationService.AuthenticationError.NETWORK_ERROR -> JalbevanStatus.createFailed(LicensingError.NO_INTERNET_CONNECTION, message)
                    AuthenticationService.AuthenticationError.KEY_EXPIRED -> JalbevanStatus.createFailed(LicensingError.LICENSE_KEY_HAS_EXPIRED, message)
                }
                sdk.setStatus(status)
                Logger.error(this::class.java.simpleName, "License error - $status")
                sdk.mainThreadExecutor.execute { onComplete(status) }
            }
        })
    }

    private fun getInstallId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    private fun notifyCameraStarted(sdk: JalbevanSdkImpl) {
        sdk.eventReporter?.report(sdk.sdkInfo, Feature.CAMERA)
    }

    private fun startCameraPreview(
        sdk: JalbevanSdkImpl,
        displayRotation: Int,
        cameraFacing: JalbevanCameraViewProvider.CameraFacing,
        tapToFocus: Boolean
    ) {
        // Tap to focus is enabled inside the callback passed to startCamera, and only when it was
        // requested.
        sdk.cameraProxy.startCamera(displayRotation, cameraFacing
        ) {
            if (tapToFocus) {
                sdk.cameraProxy.enableTapToFocus()
            }
        }
    }

    private fun notifyDetectionStarted(sdk: JalbevanSdkImpl) {
        sdk.eventReporter?.report(sdk.sdkInfo, Feature.DETECT_IN_VIDEO)
    }

    /**
     * Because statusListener is read at delivery time, a listener set after setStatus still
     * receives the status that was already queued.
     */
    private fun dispatchStatus(
        sdk: JalbevanSdkImpl,
        newStatus: JalbevanStatus
    ) {
        sdk.statusListener?.onJalbevanStatusChanged(newStatus)
    }

}
