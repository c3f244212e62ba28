/*
 * Stand-in for CameraX's androidx.camera.core (not served on Maven Central), with only the members
 * the SDK calls. There is no camera device: a bound Camera keeps its torch state and the focus
 * actions it was given, and passes each frame a caller hands to deliverFrame to the bound analyzer
 * on the analyzer's executor. That is how frames enter.
 */
package androidx.camera.core

import android.media.Image
import android.util.Size
import android.view.Display
import java.nio.ByteBuffer
import java.util.concurrent.Executor

object AspectRatio {
    const val RATIO_4_3 = 0
    const val RATIO_16_9 = 1
}

class CameraInfoUnavailableException(message: String) : Exception(message)

class CameraSelector private constructor(val lensFacing: Int) {
    class Builder {
        private var lensFacing = LENS_FACING_BACK
        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }
        fun build() = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}

/** A use case gets its resolution when it is bound: the stand-in sensor's size for its aspect ratio. */
abstract class UseCase(val targetRotation: Int, val targetAspectRatio: Int) {
    private var attachedResolution: Size? = null

    internal fun attach(resolution: Size) {
        attachedResolution = resolution
    }

    fun getAttachedSurfaceResolution(): Size? = attachedResolution

    abstract class Builder<T : UseCase>(private val create: (Int, Int) -> T) {
        private var rotation = 0
        private var aspectRatio = AspectRatio.RATIO_4_3
        fun setTargetRotation(rotation: Int) = apply { this.rotation = rotation }
        fun setTargetAspectRatio(aspectRatio: Int) = apply { this.aspectRatio = aspectRatio }
        fun build() = create(rotation, aspectRatio)
    }
}

class Preview private constructor(targetRotation: Int, targetAspectRatio: Int) :
    UseCase(targetRotation, targetAspectRatio) {

    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
    }

    class Builder : UseCase.Builder<Preview>(::Preview)
}

class ImageAnalysis private constructor(targetRotation: Int, targetAspectRatio: Int) :
    UseCase(targetRotation, targetAspectRatio) {

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Hands the frame to the analyzer on its executor; with no analyzer the frame is closed. */
    internal fun deliver(image: ImageProxy) {
        val target = analyzer ?: return image.close()
        executor!!.execute { target.analyze(image) }
    }

    class Builder : UseCase.Builder<ImageAnalysis>(::ImageAnalysis)
}

interface ImageProxy : AutoCloseable {
    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
        val pixelStride: Int
    }

    val image: Image?
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>
    override fun close()
}

class MeteringPoint(val x: Float, val y: Float)

/**
 * Turns a point of a view of the given size, as the display shows it, into a point of the camera's
 * sensor, both normalised to 0..1: it undoes a front lens's mirroring, then the clockwise turn that
 * shows the sensor's image upright on the display.
 */
class DisplayOrientedMeteringPointFactory(
    private val display: Display, private val cameraInfo: CameraInfo, private val width: Float, private val height: Float
) {
    fun createPoint(x: Float, y: Float): MeteringPoint {
        val front = cameraInfo.lensFacing == CameraSelector.LENS_FACING_FRONT
        val u = if (front) 1 - x / width else x / width
        val v = y / height
        val displayDegrees = display.rotation * 90
        val turn = if (front) cameraInfo.sensorRotationDegrees + displayDegrees else cameraInfo.sensorRotationDegrees - displayDegrees + 360
        return when (turn % 360) {
            90 -> MeteringPoint(v, 1 - u)
            180 -> MeteringPoint(1 - u, 1 - v)
            270 -> MeteringPoint(1 - v, u)
            else -> MeteringPoint(u, v)
        }
    }
}

class FocusMeteringAction private constructor(val point: MeteringPoint, val mode: Int, val autoCancel: Boolean) {
    class Builder(private val point: MeteringPoint, private val mode: Int) {
        private var autoCancel = true
        fun disableAutoCancel() = apply { autoCancel = false }
        fun build() = FocusMeteringAction(point, mode, autoCancel)
    }

    companion object {
        const val FLAG_AF = 1
    }
}

class CameraInfo(val sensorRotationDegrees: Int, internal val lensFacing: Int)

class CameraControl {
    var torchEnabled = false
        private set
    val focusActions = mutableListOf<FocusMeteringAction>()

    fun enableTorch(enabled: Boolean) {
        torchEnabled = enabled
    }

    fun startFocusAndMetering(action: FocusMeteringAction) {
        focusActions.add(action)
    }
}

/** The camera a ProcessCameraProvider bound; back lenses report a sensor rotation of 90, front 270. */
class Camera(val lensFacing: Int, val useCases: List<UseCase>) {
    val cameraInfo = CameraInfo(if (lensFacing == CameraSelector.LENS_FACING_FRONT) 270 else 90, lensFacing)
    val cameraControl = CameraControl()

    init {
        for (useCase in useCases) {
            val resolution = when {
                useCase is ImageAnalysis && useCase.targetAspectRatio == AspectRatio.RATIO_16_9 -> Size(640, 360)
                useCase is ImageAnalysis -> Size(640, 480)
                useCase.targetAspectRatio == AspectRatio.RATIO_16_9 -> Size(1920, 1080)
                else -> Size(1440, 1080)
            }
            useCase.attach(resolution)
        }
    }

    /** Passes a frame to each bound ImageAnalysis. */
    fun deliverFrame(image: ImageProxy) {
        useCases.filterIsInstance<ImageAnalysis>().forEach { it.deliver(image) }
    }
}
