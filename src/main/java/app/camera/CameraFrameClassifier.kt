/*
 * Receives frames from the camera proxy it registers with, converts accepted YUV frames to ARGB
 * bitmaps, classifies them with a ModelClassifier and posts each result through the executor to
 * the listener captured for that frame. Frame size and rotation from onFrameSize are stored and
 * passed to computeTransform once a pipeline exists, whether the size or the pipeline arrives
 * first. One of the initialize methods must run before analysis is enabled, since analyzeImage
 * uses the pipeline without checking it.
 */
package app.camera

import ai.jalbevan.passiosdk.core.camera.JalbevanCameraProxy
import ai.jalbevan.passiosdk.core.camera.JalbevanCameraXProxy
import ai.jalbevan.passiosdk.core.utils.ImageUtils
import ai.jalbevan.passiosdk.platform.ClassificationCandidate
import ai.jalbevan.passiosdk.platform.ClassificationListener
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.camera.core.ImageProxy
import app.auth.LicenseConfig
import app.fileutil.createByteMatrix
import app.files.ModelFileStore
import app.json.EnsembleMetadata
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

/**
 * Classifies camera frames and hands the results to the current classification listener.
 */
class CameraFrameClassifier(cameraProxy: JalbevanCameraXProxy) : JalbevanCameraProxy.JalbevanCameraListener {

    companion object {
        /**
         * Runs on the executor, possibly after setClassificationListener has swapped listeners, so
         * the reference check drops results meant for a replaced listener.
         */
        fun deliverResult(
            listener: ClassificationListener,
            classifier: CameraFrameClassifier,
            candidate: ClassificationCandidate,
            classifiedBitmap: Bitmap,
        ) {
            // Deliver the result only if the listener is still the current one
            if (listener === classifier.listenerRef.get()) {
                listener.onClassificationResult(candidate, classifiedBitmap)
            }
        }
    }

    init {
        // Kotlin runs init blocks and property initializers in textual order, so the native
        // library is loaded before any field below is set up.
        System.loadLibrary("platform")
    }

    /**
     * Replaced by every initialize call and must be set by one before enableAnalysis, because
     * analyzeImage reads it unchecked.
     */
    private lateinit var pipeline: ModelClassifier
    private val camera: JalbevanCameraProxy = cameraProxy
    /**
     * Read on the analysis thread and again on the executor, so it is held atomically; empty until
     * setClassificationListener is called.
     */
    internal var listenerRef: AtomicReference<ClassificationListener> = AtomicReference()
    private var executor: Executor? = null
    private var analysisEnabled = false
    /**
     * Zero until onFrameSize runs, which the code treats as frame size not yet known.
     */
    private var width: Int = 0
    private var height: Int = 0
    private var rotation: Int = 0
    /**
     * Reallocated for every analysed frame.
     */
    private var rgbBuffer: IntArray? = null
    private val yuvBuffers: Array<ByteArray?> =  createByteMatrix()

    init {
        // Must follow the camera initializer above, or the listener would be registered on a field
        // not yet set.
        camera.setCameraListener(this)
    }

    fun enableAnalysis() {
        analysisEnabled = true
    }

    fun setExecutor(executorService: Executor) {
        executor = executorService
    }

    /**
     * Builds a fresh pipeline, applies the transform at once if a frame size is already known
     * (otherwise onFrameSize does it later), then returns whether loading the model succeeded.
     */
    fun initialize(context: Context, licenseConfiguration: LicenseConfig, ensemble: EnsembleMetadata, fileManager: ModelFileStore): Boolean {
        pipeline = ModelClassifier(fileManager)

        // ensure we have the frame size
        if (width != 0 && height != 0) {
            pipeline.computeTransform(width, height, rotation)
        }

        return pipeline.loadModelLazily(context, licenseConfiguration, ensemble)
    }

    /**
     * Same steps as initialize, but loads with loadModelFromFile.
     */
    fun initializeWithDefaults(context: Context, licenseConfiguration: LicenseConfig, ensemble: EnsembleMetadata, fileManager: ModelFileStore): Boolean {
        pipeline = ModelClassifier(fileManager)

        // ensure we have the frame size
        if (width != 0 && height != 0) {
            pipeline.computeTransform(width, height, rotation)
        }
        return pipeline.loadModelFromFile(context, licenseConfiguration, ensemble)
    }

    /**
     * Same steps as initialize, loading the model from the given URIs.
     */
    fun initializeFromUris(context: Context, licenseConfiguration: LicenseConfig, ensemble: EnsembleMetadata, fileManager: ModelFileStore, uris: List<Uri>): Boolean {

        pipeline = ModelClassifier(fileManager)

        // ensure we have frame size
        if (width != 0 && height != 0) {
            pipeline.computeTransform(width, height, rotation)
        }
        return pipeline.loadModelFromUris(context, licenseConfiguration, ensemble, uris)
    }

    fun setClassificationListener(classificationListener: ClassificationListener) {
        listenerRef.set(classificationListener)
    }

    // called when the camera reports the frame size
    override fun onFrameSize(width: Int, height: Int, previewWidth: Int, previewHeight: Int, rotation: Int) {
        this.width = width
        this.height = height
        this.rotation = rotation
        // The frame size may arrive before any initialize call; the initialize methods then apply
        // it themselves.
        if(this::pipeline.isInitialized) {
            pipeline.computeTransform(width, height, rotation)
        }
    }

    override fun analyzeImage(imageProxy: ImageProxy) {
        // Every early exit closes the proxy, since CameraX delivers no further frames until the
        // current image is closed.
        if (!analysisEnabled) {
            imageProxy.close()
            return
        }

        // Drops frames whose size differs from the last reported one; before onFrameSize runs,
        // width and height are 0, so every frame is dropped.
        if (imageProxy.width != width || imageProxy.height != height) {
            // did not receive a valid image
            imageProxy.close()
            return
        }

        // Captured once so deliverResult can later compare it with whichever listener is current
        // then.
        val listener = listenerRef.get()
        if (listener == null) {
            imageProxy.close()
            return
        }

        // Convert YUV to RGB
        rgbBuffer = IntArray(imageProxy.width * imageProxy.height)
        val planes = imageProxy.planes
        ImageUtils.copyPlanesToBytes(planes, yuvBuffers)
        val yRowStride = planes[0].rowStride
        // The U plane's strides are used for both chroma planes.
        val uvRowStride = planes[1].rowStride
        val uvPixelStride = planes[1].pixelStride
        ImageUtils.convertYUV420ToARGB8888(yuvBuffers[0]!!, yuvBuffers[1]!!, yuvBuffers[2]!!, imageProxy.width, imageProxy.height, yRowStride, uvRowStride, uvPixelStride, rgbBuffer!!)

        val bitmap = Bitmap.createBitmap(rgbBuffer!!, imageProxy.width, imageProxy.height, Bitmap.Config.ARGB_8888)
        // continue processing
        val result = pipeline.classify(bitmap)
        // With no executor set, the result is discarded but the frame is still closed.
        executor?.execute {
            deliverResult(listener, this@CameraFrameClassifier, result, bitmap)
        }
        imageProxy.close()
    }

}
