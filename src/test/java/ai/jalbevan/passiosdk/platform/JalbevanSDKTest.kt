/*
 * Exercises JalbevanSDK.configure under Robolectric. It checks the status the configure callback
 * receives and the sequence of modes the status listener hears. One case uses a malformed key. The
 * others use a well-formed key while no licence server can be reached, including one where a
 * stored licence cannot be decoded. The shared singleton is shut down after every test, and the
 * main looper is idled by hand so posted callbacks run.
 */
package ai.jalbevan.passiosdk.platform

import ai.jalbevan.passiosdk.R
import ai.jalbevan.passiosdk.core.config.JalbevanMode
import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import android.net.Uri
import android.os.Looper
import app.config.LicensingError
import org.junit.After
import app.storage.LicenseStore
import crypto.toHexString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JalbevanSDKTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Collects every mode the listener hears, in order, so each test can assert the exact sequence
     * of transitions.
     */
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
        // 43 characters, one short of the 44-character KEY that the other tests treat as well
        // formed.
        JalbevanSDK.instance.configure(JalbevanConfiguration(app, "k".repeat(43))) { result = it }
        // Runs the callbacks posted to the main looper, so both the configure callback and the
        // listener have fired before the asserts.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(JalbevanMode.FAILED_TO_CONFIGURE, result!!.mode)
        assertEquals(LicensingError.KEY_NOT_VALID, result!!.error)
        assertEquals(app.getString(R.string.key_not_valid_message), result!!.debugMessage)
        assertEquals(listOf(JalbevanMode.IS_BEING_CONFIGURED, JalbevanMode.FAILED_TO_CONFIGURE), heard)
    }

    /** Configures with a well-formed key; the licence URL names no reachable host. */
    private fun configureUntilDone(): JalbevanStatus {
        JalbevanSDK.instance.setJalbevanStatusListener(statusListener)
        var result: JalbevanStatus? = null
        var calls = 0
        JalbevanSDK.instance.configure(JalbevanConfiguration(app, KEY)) { result = it; calls++ }
        // A second configure while the first is still running. calls staying at 1 when the first
        // result arrives shows this callback was not run.
        JalbevanSDK.instance.configure(JalbevanConfiguration(app, KEY)) { calls++ }
        // The licence fetch happens off the main thread, so this loop alternates between idling
        // the main looper and sleeping 20 ms. If 20 s pass without a result, result!! below
        // throws.
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(1, calls)
        assertEquals(listOf(JalbevanMode.IS_BEING_CONFIGURED, JalbevanMode.FAILED_TO_CONFIGURE), heard)
        assertEquals(LicensingError.NO_INTERNET_CONNECTION, result!!.error)
        return result!!
    }

    @Test
    fun `without a reachable licence server configure fails with no internet connection`() {
        configureUntilDone()
    }

    @Test
    fun `a stored licence that does not decode is cleared before the fetch`() {
        val store = LicenseStore(app)
        // Stores 64 bytes of hex under KEY that cannot be decoded as a licence, so that configure
        // finds it before fetching.
        store.saveLicense(KEY, ByteArray(64) { it.toByte() }.toHexString())
        configureUntilDone()
        // The undecodable entry is gone once configure has finished, even though the fetch itself
        // failed.
        assertNull(store.loadLicense(KEY))
    }

    companion object {
        val KEY = "k".repeat(44)
    }
}
