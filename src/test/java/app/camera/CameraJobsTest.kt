/*
 * Drives the camera side of the SDK under Robolectric with a test activity and
 * ProcessCameraProvider. It checks lens choice, use-case binding, tap-to-focus mapping and torch
 * control through JalbevanSDK. It checks that shutdown ends the thread startCamera starts. It
 * follows frames through JalbevanCameraXProxy into CameraFrameClassifier and its listener:
 * frame-time throttling, a mismatched size, a cleared listener and a missing camera listener.
 * Main-looper work runs only when idle() is called.
 */
package app.camera

import ai.jalbevan.passiosdk.core.camera.JalbevanCameraViewProvider.CameraFacing
import ai.jalbevan.passiosdk.core.camera.JalbevanCameraXProxy
import ai.jalbevan.passiosdk.platform.ClassificationCandidate
import ai.jalbevan.passiosdk.platform.ClassificationListener
import ai.jalbevan.passiosdk.platform.JalbevanSDK
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.util.Size
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import app.files.ModelFileStore
import app.json.EnsembleMetadata
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.CameraActivity
import testutil.Fixtures

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {

    /**
     * setup() takes the activity through create, start and resume, so its preview view exists and
     * has a size before a test starts.
     */
    private val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
    private val provider = ProcessCameraProvider.getInstance(activity).get()
    private val sdk = JalbevanSDK.instance

    @After
    fun shutDown() = sdk.shutDownJalbevanSDK()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A press and release at (10, 10) in view coordinates, dispatched straight to the preview.
     */
    private fun tap() = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        activity.preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 10f, 10f, 0))
    }

    @Test
    fun `startCamera binds the chosen lens to the view's lifecycle, with tap to focus`() {
        sdk.startCamera(activity, 0, CameraFacing.FRONT, tapToFocus = true)
        idle()
        val camera = provider.boundCamera!!
        assertEquals(CameraSelector.LENS_FACING_FRONT, camera.lensFacing)
        assertSame(activity, provider.lifecycleOwner)
        // Preview is bound first and ImageAnalysis second.
        assertTrue(camera.useCases[0] is Preview && camera.useCases[1] is ImageAnalysis)
        tap()
        // The front sensor is turned 270 degrees and mirrored: a tap near the view's top left
        // focuses near the sensor's bottom right.
        val point = camera.cameraControl.focusActions.single().point
        // x comes from the view's vertical fraction and y from its horizontal one, each taken from
        // 1. For example, a preview 1000 px high gives x = 1 - 10/1000 = 0.99.
        assertEquals(1 - 10f / activity.preview.height, point.x, 1e-6f)
        assertEquals(1 - 10f / activity.preview.width, point.y, 1e-6f)
    }

    @Test
    fun `shutting down ends the SDK's background thread`() {
        // Threads alive after startCamera but not before are taken to be the SDK's own. The test
        // also fails if there are none.
        val before = Thread.getAllStackTraces().keys
        sdk.startCamera(activity) // reports the start on the background thread
        val started = Thread.getAllStackTraces().keys - before
        sdk.shutDownJalbevanSDK()
        // Each new thread gets up to 5 s to finish after shutdown before the test checks that none
        // is alive.
        started.forEach { it.join(5_000) }
        assertTrue(started.isNotEmpty() && started.none { it.isAlive })
    }

    @Test
    fun `without tap to focus a tap does nothing, and the flashlight follows the bound camera`() {
        // Asked for before any camera is bound; the assert after binding shows the torch stays
        // off.
        sdk.enableFlashlight(true)
        sdk.startCamera(activity)
        idle()
        val camera = provider.boundCamera!!
        assertEquals(CameraSelector.LENS_FACING_BACK, camera.lensFacing)
        tap()
        assertTrue(camera.cameraControl.focusActions.isEmpty())
        assertFalse(camera.cameraControl.torchEnabled)
        sdk.enableFlashlight(true)
        assertTrue(camera.cameraControl.torchEnabled)
        sdk.enableFlashlight(false)
        assertFalse(camera.cameraControl.torchEnabled)
    }

    @Test
    fun `frames are classified behind a valid licence and each reaches the listener`() {
        // With 1000 ms between frames, a frame that comes sooner after the last accepted one is
        // not classified.
        val proxy = JalbevanCameraXProxy().apply { setTimeBetweenFrames(1000) }
        val classifier = CameraFrameClassifier(proxy)
        val store = ModelFileStore.Factory.create("camera")
        // Writes a version-1 ensemble into the store's model directory; its metadata file comes
        // first in the returned list.
        val files = Fixtures.writeEnsemble(File(store.getModelDirPath(activity)), "camera", 1)
        assertTrue(classifier.initializeWithDefaults(activity, Fixtures.license(), EnsembleMetadata(files[0].readText()), store))
        // Classification results are delivered on the main executor, so send idles the main looper
        // before results are checked.
        classifier.setExecutor(ContextCompat.getMainExecutor(activity))
        classifier.enableAnalysis()
        val results = mutableListOf<Pair<ClassificationCandidate, Bitmap>>()
        classifier.setClassificationListener(object : ClassificationListener {
            override fun onClassificationResult(candidate: ClassificationCandidate, bitmap: Bitmap) {
                results.add(candidate to bitmap)
            }
        })
        proxy.setCameraViewProvider(activity)
        var ready = false
        // The callback sets ready once the camera is bound, and idle() lets it run.
        proxy.startCamera(0, CameraFacing.BACK) { ready = true }
        idle()
        assertTrue(ready)
        val frames = mutableListOf<Fixtures.Frame>()
        fun send(colour: Int, width: Int = 640, height: Int = 360) {
            // Each frame is recorded so the end of the test can check that every one was closed.
            frames.add(Fixtures.Frame(width, height, colour).also { provider.boundCamera!!.deliverFrame(it) })
            val done = CountDownLatch(1)
            // Queues a marker on the camera thread after the frame and waits for it, up to 10 s,
            // so the frame has gone through the proxy before idle() runs the listener callbacks.
            proxy.runOnCameraThread { done.countDown() }
            assertTrue(done.await(10, TimeUnit.SECONDS))
            idle()
        }

        send(Color.RED)
        // Sent right after the red frame, inside the 1000 ms window, so it adds no result.
        send(Color.GREEN) // closer than the frame time
        Thread.sleep(1000)
        send(Color.GREEN)
        assertEquals(listOf("red", "green"), results.map { it.first.label.labelId })
        // The second result is the late green frame. Its bitmap keeps the 640 × 360 size of the
        // frame.
        assertEquals(0.5f, results[1].first.confidence, 0.01f)
        assertEquals(640 to 360, results[1].second.width to results[1].second.height)

        Thread.sleep(1000)
        // This frame, the one sent after the listener is cleared and the one sent with no camera
        // listener all add nothing, so results stays at 2.
        send(Color.RED, 320, 240) // another size than the camera reported
        classifier.listenerRef.set(null) // as stopDetection does
        Thread.sleep(1000)
        send(Color.RED)
        proxy.jalbevanCameraListener = null
        proxy.setTimeBetweenFrames(0)
        send(Color.RED) // with no camera listener the proxy closes the frame
        assertEquals(2, results.size)
        // Classified, throttled and dropped frames alike end up closed.
        assertTrue(frames.all { it.closed })

        // Rebinds with the front lens at 4:3; the frame size the proxy reports becomes 640 × 480.
        proxy.changeAspectRatio(0, AspectRatio.RATIO_4_3, CameraFacing.FRONT) {}
        idle()
        assertEquals(CameraSelector.LENS_FACING_FRONT, provider.boundCamera!!.lensFacing)
        assertEquals(Size(640, 480), proxy.getFrameSize())
    }
}
