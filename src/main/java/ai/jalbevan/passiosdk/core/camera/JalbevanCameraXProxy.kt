package ai.jalbevan.passiosdk.core.camera

import android.annotation.SuppressLint
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.DisplayOrientedMeteringPointFactory
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import app.fileutil.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** 4:3 width / height aspect ratio  */
private const val RATIO_4_3_VALUE = 4.0 / 3.0

/** 16:9 width / height aspect ratio  */
private const val RATIO_16_9_VALUE = 16.0 / 9.0

/**
 * JalbevanCameraXProxy is a class that extends JalbevanCameraProxy and provides
 * the implementation for the camera using the CameraX library.
 *
 *
 */
class JalbevanCameraXProxy : JalbevanCameraProxy() {

    private var cameraProvider: ProcessCameraProvider? = null
    private var previewSize: Size? = null
    private var frameSize: Size? = null
    /**
     * One thread runs both frame analysis and runOnCameraThread tasks, so they never overlap and
     * queue behind each other.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var camera: Camera? = null

    private var captureAspectRatio: Int = AspectRatio.RATIO_16_9

    inner class CameraAnalyzer : ImageAnalysis.Analyzer {

        /**
         * Starting at 0 lets the first frame after a (re)start pass the throttle.
         */
        private var lastAnalyzedTimestamp = 0L

        /**
         * Analyzes the captured camera frame and passes it to the camera listener's analyzeImage method.
         * Frames that arrive sooner than frameTime after the last analyzed one are closed.
         *
         * @param image The captured camera frame.
         */
        @SuppressLint("UnsafeOptInUsageError")
        override fun analyze(image: ImageProxy) {
            // Every dropped frame must be closed. ImageAnalysis does not deliver the next frame
            // until the current one is closed.
            if (image.image == null) {
                image.close()
                return
            }

            val currentTimestamp = System.currentTimeMillis()

            // With frameTime 1000 and the last frame analysed at 5000 ms, a frame at 5600 is
            // closed and a frame at 6000 passes.
            if (currentTimestamp - lastAnalyzedTimestamp < frameTime) {
                image.close()
                return
            }
            lastAnalyzedTimestamp = currentTimestamp
            // From here the listener owns the image and has to close it; with no listener it is
            // closed here.
            jalbevanCameraListener?.analyzeImage(image) ?: image.close()
        }
    }

    /** Returns a suitable aspect ratio based on the provided width and height.
     *
     * @param width The width of the camera frame.
     * @param height The height of the camera frame.
     * @return The suitable aspect ratio.
     */
    private fun aspectRatio(width: Int, height: Int): Int {
        // Long side over short side makes the result independent of orientation. For example,
        // 1920x1080 gives 1.78 and picks 16:9, while 640x480 gives 1.33 and picks 4:3.
        val previewRatio = max(width, height).toDouble() / min(width, height)
        // A ratio equally close to both picks 4:3.
        if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }

    /**
     * Starts the camera with the provided display rotation and camera facing.
     *
     * @param displayRotation The rotation of the display.
     * @param cameraFacing The facing of the camera.
     * @param onCameraReady The callback to be executed when the camera is ready.
     */
    @SuppressLint("RestrictedApi")
    override fun startCamera(
        displayRotation: Int,
        cameraFacing: JalbevanCameraViewProvider.CameraFacing,
        onCameraReady: () -> Unit
    ) {
        // get cameraProvider to unbind use cases
        val cameraProviderFuture =
            jalbevanCameraViewProvider?.let { ProcessCameraProvider.getInstance(it.requestPreviewView().context) }
                ?: return

        // determine lens (front/back camera) based of enum
        val lensFacing = when (cameraFacing) {
            JalbevanCameraViewProvider.CameraFacing.BACK -> CameraSelector.LENS_FACING_BACK
            JalbevanCameraViewProvider.CameraFacing.FRONT -> CameraSelector.LENS_FACING_FRONT
        }
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

        // The binding runs on the main executor once the provider is available, because CameraX
        // requires bindToLifecycle on the main thread.
        cameraProviderFuture.addListener(
            {
                // bind camera provider with camera previewer and image analyzer

                // bind camera provider to lifecycle
                cameraProvider = cameraProviderFuture.get()
                // Clears earlier use cases so a restart, as from changeAspectRatio, replaces the
                // session instead of adding to it.
                cameraProvider!!.unbindAll()
                val displayMetrics = DisplayMetrics()
                jalbevanCameraViewProvider!!.requestPreviewView().getDisplay().getRealMetrics(displayMetrics)

                // attach view to provider
                val preview = Preview.Builder()
                    .setTargetRotation(displayRotation)
                    .apply {
                        // Preview and analysis both ask for the capture ratio (16:9 until
                        // changeAspectRatio) so the analysed frames match the framing shown.
                        setTargetAspectRatio(captureAspectRatio)
                    }.build()

                jalbevanCameraViewProvider!!.requestPreviewView().implementationMode =
                    PreviewView.ImplementationMode.PERFORMANCE
                preview.setSurfaceProvider(jalbevanCameraViewProvider!!.requestPreviewView().surfaceProvider)

                // attach analyzer to provider
                val imageAnalyzer = ImageAnalysis.Builder().apply {
                    setTargetRotation(displayRotation)
                    setTargetAspectRatio(captureAspectRatio)
                }.build().apply {
                    // A new analyzer on every start resets the frame throttle.
                    setAnalyzer(cameraExecutor, CameraAnalyzer())
                }

                try {
                    // Bind use cases to camera
                    camera = cameraProvider!!.bindToLifecycle(
                        jalbevanCameraViewProvider!!.requestCameraLifecycleOwner(),
                        cameraSelector,
                        preview,
                        imageAnalyzer
                    )

                    // Attached resolutions are only known after binding. If binding throws, the
                    // catch below skips both the size report and onCameraReady.
                    frameSize = imageAnalyzer.getAttachedSurfaceResolution()
                    previewSize = preview.getAttachedSurfaceResolution()

                    // When sensor rotation is unavailable, 0 is reported instead.
                    jalbevanCameraListener?.onFrameSize(
                        frameSize!!.width,
                        frameSize!!.height,
                        previewSize!!.width,
                        previewSize!!.height,
                        getSensorRotation() ?: 0
                    )
                    Logger.log("JalbevanCameraXProxy", "Frame size: $frameSize, preview size: $previewSize")


                    // Runs only when binding and the size report succeed. Failures are only
                    // logged.
                    onCameraReady()
                } catch (e: Exception) {
                    Log.e("JalbevanCameraXProxy", "Use case binding failed", e)
                }
            },
            ContextCompat.getMainExecutor(jalbevanCameraViewProvider!!.requestPreviewView().context)
        )
    }

    /**
     * Changes the aspect ratio of the camera and restarts the camera.
     *
     * @param displayRotation The display rotation.
     * @param aspectRatio The new aspect ratio.
     * @param cameraFacing The facing of the camera.
     * @param onCameraReady The callback to be called when the camera is ready.
     */
    override fun changeAspectRatio(
        displayRotation: Int,
        aspectRatio: Int,
        cameraFacing: JalbevanCameraViewProvider.CameraFacing,
        onCameraReady: () -> Unit
    ) {
        captureAspectRatio = aspectRatio
        startCamera(
            displayRotation,
            cameraFacing,
            onCameraReady
        )
    }

    /**
     * Runs a task on the camera thread.
     *
     * @param task The task to run.
     */
    override fun runOnCameraThread(task: Runnable) {
        // Queued behind pending frame analysis. Exceptions stay in the returned Future, which is
        // discarded.
        cameraExecutor.submit(task)
    }

    /**
     * Returns the sensor rotation of the camera.
     *
     * @return The sensor rotation.
     */
    override fun getSensorRotation(): Int? {
        // Null until a camera has been bound.
        return camera?.cameraInfo?.sensorRotationDegrees
    }

    /**
     * Returns the frame size.
     *
     * @return The frame size.
     */
    override fun getFrameSize(): Size {
        // Size 0x0 until a bind succeeds.
        return frameSize ?: Size(0, 0)
    }

    /**
     * Returns the preview size of the camera.
     *
     * @return The preview size of the camera.
     */
    override fun getPreviewSize(): Size {
        return previewSize ?: Size(0, 0)
    }

    /**
     * Enables tap to focus on the camera preview.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun enableTapToFocus() {
        val view = jalbevanCameraViewProvider?.requestPreviewView() ?: return
        view.setOnTouchListener { _, event ->
            when (event.action) {
                // ACTION_UP is only delivered if ACTION_DOWN is consumed.
                MotionEvent.ACTION_DOWN -> true // must return true to get the ACTION_UP event
                MotionEvent.ACTION_UP -> {
                    // Tap coordinates are normalised against the view size and turned from the
                    // display's orientation into the sensor's. For example, a tap at (540, 960) in
                    // a 1080x1920 view gives the centre point (0.5, 0.5).
                    val cameraInfo = camera?.cameraInfo ?: return@setOnTouchListener true
                    val factory = DisplayOrientedMeteringPointFactory(view.display, cameraInfo, view.width.toFloat(), view.height.toFloat())
                    val point = factory.createPoint(event.x, event.y)
                    try {
                        // disableAutoCancel keeps focus on the tapped point until another focus
                        // action. With no bound camera nothing happens.
                        camera?.cameraControl?.startFocusAndMetering(
                            FocusMeteringAction.Builder(
                                point, FocusMeteringAction.FLAG_AF
                            ).disableAutoCancel().build()
                        )
                    } catch (e: CameraInfoUnavailableException) {
                        Log.e("JalbevanCameraXProxy", "Cannot access camera, manual focus failed", e)
                    }
                    return@setOnTouchListener true
                }
                else -> false
            }
        }
    }

    /**
     * Enables or disables the flashlight.
     *
     * @param enabled Whether to enable the flashlight.
     */
    override fun enableFlashlight(enabled: Boolean) {
        // Does nothing until a camera has been bound.
        camera?.cameraControl?.enableTorch(enabled)
    }

    /**
     * Shuts down the camera executor when this object is finalized.
     */
    fun finalize() {
        // Runs only when the object is garbage-collected. Queued tasks still finish, but new
        // submissions are rejected.
        cameraExecutor.shutdown()
    }
}
