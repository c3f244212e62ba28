package ai.jalbevan.passiosdk.platform

import ai.jalbevan.passiosdk.core.camera.JalbevanCameraViewProvider
import ai.jalbevan.passiosdk.core.config.JalbevanStatus

import android.content.Context

import sdkimpl.JalbevanSdkImpl

interface JalbevanSDK {

    /**
     * configure the SDK
     *
     * @param jalbevanConfiguration config that allows to set other parameters
     * @param onComplete status that indicates whether the SDK has been configured
     * Use this status to determine if the models have been successfully configured/downloaded
     */
    fun configure(jalbevanConfiguration: JalbevanConfiguration, onComplete: (JalbevanStatus) -> Unit)


    /**
     * start camera using the provided view
     *
     * @param jalbevanCameraViewProvider which view would drive camera
     * @param displayRotation if the view has been rotated, please pass display rotation
     * @param cameraFacing what camera to use
     * @param tapToFocus set flag for camera focus by tapping
     */
    fun startCamera(jalbevanCameraViewProvider: JalbevanCameraViewProvider,
                    displayRotation: Int = 0,
                    cameraFacing: JalbevanCameraViewProvider.CameraFacing = JalbevanCameraViewProvider.CameraFacing.BACK,
                    tapToFocus: Boolean = false)

    /**
     * set if flashlight enabled
     */
    fun enableFlashlight(enabled: Boolean)


    /**
     * Drops the shared instance, so the next read of instance builds a new JalbevanSdkImpl.
     */
    fun shutDownJalbevanSDK(){
        internalInstance = null
    }


    /**
     *
     * set status listener for updates about download models
     *
     * @param statusListener listen for download status and completion events
     */
    fun setJalbevanStatusListener(statusListener: JalbevanStatusListener?)

    /**
     * start classification
     * @param listener communication channel of how the results come back
     * [SeeAlso stopDetection]
     */
    fun startDetection(listener: ClassificationListener)

    /**
     * stop classification
     */
    fun stopDetection()


    /**
     * get installed version of models
     *
     * @param context android application context
     * @param projectId project id, may be null
     *
     * @return installed version
     */
    fun getInstalledVersion(context :Context, projectId: String?) : Int

    /**
     * get version of SDK
     */
    fun getSDKVersion() : String

    /**
     * A single shared instance is kept for the whole process until shutDownJalbevanSDK clears it.
     */
    companion object {
        private var internalInstance: JalbevanSDK? = null

        @JvmStatic
        val instance: JalbevanSDK
            get() {
                // Created lazily on first access rather than when the class loads.
                if (internalInstance == null) {
                    internalInstance = JalbevanSdkImpl()
                }
                return internalInstance!!
            }

        /**
         * minimum confidence threshold of detection
         */
        fun minimumConfidence(): Float{
            // A fixed value that does not depend on configuration or the models.
            return 0.33f
        }
    }
}
