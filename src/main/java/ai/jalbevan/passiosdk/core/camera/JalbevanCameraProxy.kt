package ai.jalbevan.passiosdk.core.camera

import android.util.Size
import androidx.camera.core.ImageProxy

/**
 * JalbevanCameraProxy is an abstract class that defines the contract for a camera implementation.
 * It provides methods for starting the camera, changing the aspect ratio, and setting up camera listeners
 * and camera view providers. It also defines methods for enabling tap-to-focus and flashlight control.
 *
 */
abstract class JalbevanCameraProxy {

    /**
     * Interface for listening to camera events.
     */
    interface JalbevanCameraListener {
        /**
         * Called when the frame size of the camera changes.
         *
         * @param frameWidth The width of the frame.
         * @param frameHeight The height of the frame.
         * @param previewWidth The width of the preview.
         * @param previewHeight The height of the preview.
         * @param orientation The rotation of the sensor.
         */
        fun onFrameSize(
            frameWidth: Int,
            frameHeight: Int,
            previewWidth: Int,
            previewHeight: Int,
            orientation: Int
        )

        /**
         * Called when an image is available for analysis.
         *
         * @param imageProxy The image to be analyzed.
         */
        fun analyzeImage(imageProxy: ImageProxy)
    }

    /**
     * Stays null until setCameraViewProvider runs. JalbevanCameraXProxy returns early from
     * startCamera and enableTapToFocus while it is null.
     */
    var jalbevanCameraViewProvider: JalbevanCameraViewProvider? = null
    /**
     * Read again for every frame, so a listener set later starts getting frames from the next
     * accepted one.
     */
    var jalbevanCameraListener: JalbevanCameraListener? = null
    /**
     * Minimum gap in milliseconds between frames passed to analyzeImage. The default of 1000 lets
     * at most about one frame per second through.
     */
    var frameTime = 1000L

    /**
     * Sets the camera view provider.
     *
     * @param jalbevanCameraViewProvider The camera view provider.
     */
    fun setCameraViewProvider(jalbevanCameraViewProvider: JalbevanCameraViewProvider) {
        // Replaces any earlier provider. The view and lifecycle owner are requested again on the
        // next startCamera.
        this.jalbevanCameraViewProvider = jalbevanCameraViewProvider
    }

    /**
     * Sets the camera listener.
     *
     * @param jalbevanCameraListener The camera listener.
     */
    fun setCameraListener(jalbevanCameraListener: JalbevanCameraListener) {
        // Replaces any earlier listener. The frame size of the current session is not re-sent to
        // it.
        this.jalbevanCameraListener = jalbevanCameraListener
    }

    /**
     * Sets the time between frames.
     *
     * @param time The time between frames in milliseconds.
     */
    fun setTimeBetweenFrames(time: Long){
        // There is no range check. The analyzer reads frameTime on every frame, so a new value
        // applies from the next frame.
        frameTime = time
    }

    /**
     * Starts the camera.
     *
     * @param displayRotation The rotation of the display.
     * @param cameraFacing The facing of the camera.
     * @param onCameraReady The callback to be executed when the camera is ready.
     */
    abstract fun startCamera(
        displayRotation: Int,
        cameraFacing: JalbevanCameraViewProvider.CameraFacing,
        onCameraReady: () -> Unit
    )

    /**
     * Changes the aspect ratio of the camera.
     *
     * @param displayRotation The rotation of the display.
     * @param aspectRatio The new aspect ratio.
     * @param cameraFacing The facing of the camera.
     * @param onCameraReady The callback to be executed when the camera is ready.
     */
    abstract fun changeAspectRatio(
        displayRotation: Int,
        aspectRatio: Int,
        cameraFacing: JalbevanCameraViewProvider.CameraFacing,
        onCameraReady: () -> Unit
    )

    /**
     * Runs a task on the camera thread.
     *
     * @param task The task to be run.
     */
    abstract fun runOnCameraThread(task: Runnable)

    /**
     * Gets the orientation of the sensor.
     *
     * @return The orientation of the sensor.
     */
    abstract fun getSensorRotation(): Int?

    /**
     * Gets the size of the frame.
     *
     * @return The size of the frame.
     */
    abstract fun getFrameSize(): Size

    /**
     * Gets the size of the preview.
     *
     * @return The size of the preview.
     */
    abstract fun getPreviewSize(): Size

    /**
     * Enables tap-to-focus.
     */
    abstract fun enableTapToFocus()

    /**
     * Enables or disables the flashlight.
     *
     * @param enabled True to enable the flashlight, false to disable it.
     */
    abstract fun enableFlashlight(enabled: Boolean)
}
