package ai.jalbevan.passiosdk.platform

import ai.jalbevan.passiosdk.R
import ai.jalbevan.passiosdk.core.config.JalbevanMode
import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import android.net.Uri
import android.os.Looper
import app.config.LicensingError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JalbevanSDKTest {

    private val app = RuntimeEnvironment.getApplication()
    private val heard = mutableListOf<JalbevanMode>()

    private val statusListener = object : JalbevanStatusListener {
        override fun onCompletedDownloadingAllFiles(fileUris: List<Uri>) {}
        override fun onCompletedDownloadingFile(fileUri: Uri, filesLeft: Int) {}
        override fun onDownloadError(message: String) {}
        override fun onJalbevanStatusChanged(status: JalbevanStatus) {
            heard.add(status.mode)
        }
    }

    @After
    fun shutDown() = JalbevanSDK.instance.shutDownJalbevanSDK()

    @Test
    fun `a key of the wrong length fails to configure`() {
        JalbevanSDK.instance.setJalbevanStatusListener(statusListener)
        var result: JalbevanStatus? = null
        JalbevanSDK.instance.configure(JalbevanConfiguration(app, "k".repeat(43))) { result = it }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(JalbevanMode.FAILED_TO_CONFIGURE, result!!.mode)
        assertEquals(LicensingError.KEY_NOT_VALID, result!!.error)
        assertEquals(app.getString(R.string.key_not_valid_message), result!!.debugMessage)
        assertEquals(listOf(JalbevanMode.IS_BEING_CONFIGURED, JalbevanMode.FAILED_TO_CONFIGURE), heard)
    }
}
