/*
 * Drives the SDK as an app would under Robolectric and prints what it reports: it sets a status
 * listener, configures with a licence key and waits for the callback, starts camera and detection,
 * pushes three one-colour frames into the bound camera, turns the torch on, then stops and shuts
 * down. Idling the main looper between steps lets work posted there run.
 */
package example

import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import ai.jalbevan.passiosdk.platform.ClassificationCandidate
import ai.jalbevan.passiosdk.platform.ClassificationListener
import ai.jalbevan.passiosdk.platform.JalbevanConfiguration
import ai.jalbevan.passiosdk.platform.JalbevanSDK
import ai.jalbevan.passiosdk.platform.JalbevanStatusListener
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.CameraActivity
import testutil.Fixtures

/** What an app does with the SDK, printed. Key: -Djalbevan.key=..., else a 44-character sample. */
@RunWith(RobolectricTestRunner::class)
class SdkExample {

    /**
     * Idles the main looper in 50 ms passes, millis / 50 of them: idle(1050) makes 21 passes, and
     * anything under 50 makes none.
     */
    private fun idle(millis: Long) = repeat((millis / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val sdk = JalbevanSDK.instance
        sdk.setJalbevanStatusListener(object : JalbevanStatusListener {
            override fun onCompletedDownloadingAllFiles(fileUris: List<Uri>) {}
            override fun onCompletedDownloadingFile(fileUri: Uri, filesLeft: Int) {}
            override fun onDownloadError(message: String) = println("Download error: $message")
            override fun onJalbevanStatusChanged(status: JalbevanStatus) = println("Status: $status")
        })
        var configured: JalbevanStatus? = null
        val key = System.getProperty("jalbevan.key") ?: "SAMPLEKEY0SAMPLEKEY0SAMPLEKEY0SAMPLEKEY01234"
        sdk.configure(JalbevanConfiguration(activity.application, key)) { configured = it }
        // Polls until the configure callback has stored a status, with no time limit.
        while (configured == null) idle(50)
        println("Configured: $configured, error: ${configured!!.error}")

        sdk.startCamera(activity)
        idle(100)
        sdk.startDetection(object : ClassificationListener {
            override fun onClassificationResult(candidate: ClassificationCandidate, bitmap: Bitmap) =
                println("Label: ${candidate.label.labelId}, confidence: ${candidate.confidence}")
        })
        // getInstance always hands out the one shared provider, so this is the camera last bound
        // through it; !! throws if none was bound.
        val camera = ProcessCameraProvider.getInstance(activity).get().boundCamera!!
        // Red, green, red: each frame is 640x360 and gets 21 idle passes after it, so results can
        // print before the next frame arrives.
        for (colour in listOf(Color.RED, Color.GREEN, Color.RED)) {
            camera.deliverFrame(Fixtures.Frame(640, 360, colour))
            idle(1050)
        }
        sdk.enableFlashlight(true)
        println("Torch: ${camera.cameraControl.torchEnabled}")
        sdk.stopDetection()
        println("SDK version: ${sdk.getSDKVersion()}, installed models: ${sdk.getInstalledVersion(activity, null)}")
        sdk.shutDownJalbevanSDK()
    }
}
