/*
 * Tests model setup for one project's ModelFileStore. It covers YUV-to-ARGB conversion and how
 * ConfigurationSelector chooses among pointed, delivered, installed and shipped ensembles by
 * version. It also covers loading and running ModelClassifier, input-size scaling and
 * StreamBuffer. Installed files live in the store's model directory, while delivered and pointed
 * files are written to a separate "outside" directory and passed as file URIs. The choice of
 * source is proved through the resulting status: the READY mode and version, or the missing-files
 * message of the source that lacks a model.
 */
package app.setup

import ai.jalbevan.passiosdk.R
import ai.jalbevan.passiosdk.core.config.JalbevanMode
import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import ai.jalbevan.passiosdk.core.utils.ImageUtils
import ai.jalbevan.passiosdk.platform.JalbevanConfiguration
import ai.jalbevan.passiosdk.platform.JalbevanSDK
import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import app.camera.ModelClassifier
import app.config.LicensingError
import app.files.ModelFileStore
import app.json.EnsembleMetadata
import crypto.StreamBuffer
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdkimpl.JalbevanSdkImpl
import testutil.Fixtures

@RunWith(RobolectricTestRunner::class)
class ModelJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val project = "models"
    private val store = ModelFileStore.Factory.create(project)
    private val installed = File(store.getModelDirPath(app))
    private val outside = File(app.filesDir, "outside")

    /** The SDK as fetchLicense finds it once the licence is valid: configure has set it up. */
    private fun sdk() = JalbevanSdkImpl().apply {
        // projectId is set to this test's project, so the SDK and the store use the same model
        // files.
        configure(JalbevanConfiguration(app, "short").apply { projectId = project }) {}
    }

    /**
     * Delivered and pointed files are passed as file URIs, together with the fixture licence and a
     * freshly configured SDK.
     */
    private fun select(delivered: List<File> = emptyList(), pointed: List<File> = emptyList(), context: Context = app): JalbevanStatus =
        ConfigurationSelector.selectConfiguration(context, store, delivered.map(Uri::fromFile), pointed.map(Uri::fromFile), Fixtures.license(), sdk())

    private fun ready(version: Int, status: JalbevanStatus) {
        // debugMessage is the assert message, so a failure shows why the status was not ready.
        assertEquals(status.debugMessage, JalbevanMode.IS_READY_FOR_DETECTION, status.mode)
        assertEquals(version, status.activeModels)
    }

    @Test
    fun `yuv frames convert to argb`() {
        System.loadLibrary("platform")
        for (colour in listOf(Color.RED, Color.GREEN, Color.BLUE, Color.GRAY, Color.WHITE, Color.BLACK)) {
            // An 8 × 6 frame of one colour, which gives the 48 ARGB pixels filled below.
            val frame = Fixtures.Frame(8, 6, colour)
            val bytes = arrayOfNulls<ByteArray>(3)
            ImageUtils.copyPlanesToBytes(frame.planes, bytes)
            val out = IntArray(48)
            ImageUtils.convertYUV420ToARGB8888(bytes[0]!!, bytes[1]!!, bytes[2]!!, 8, 6, frame.planes[0].rowStride,
                frame.planes[1].rowStride, frame.planes[1].pixelStride, out)
            for (pixel in out) {
                // Every pixel must be fully opaque, and each channel must be within 8 of the
                // source colour to allow for YUV rounding. For example, red's 0xFF red channel may
                // come back as 0xF7 or more.
                assertEquals(0xFF, pixel ushr 24)
                for (shift in listOf(16, 8, 0)) {
                    assertTrue("%08x for %08x".format(pixel, colour), abs((pixel shr shift and 0xFF) - (colour shr shift and 0xFF)) <= 8)
                }
            }
        }
    }

    @Test
    fun `delivered files newer than installed are installed and used`() {
        // A file whose name has no "_" gives version 0 for the installed directory.
        File(installed.apply { mkdirs() }, "model").writeText("") // a name with no "_"
        assertEquals(0, JalbevanSDK.instance.getInstalledVersion(app, project))
        Fixtures.writeEnsemble(installed, "old", 2)
        // Delivered version 5 beats installed version 2 and is copied into the installed
        // directory. After that, the installed version reads 5, while another project still reads
        // 0.
        ready(5, select(delivered = Fixtures.writeEnsemble(outside, "new", 5)))
        assertTrue(File(installed, "new_model.passiosecure").isFile)
        assertEquals(5, JalbevanSDK.instance.getInstalledVersion(app, project))
        assertEquals(0, JalbevanSDK.instance.getInstalledVersion(app, "another"))
    }

    @Test
    fun `pointed files win whatever the other versions`() {
        Fixtures.writeEnsemble(installed, "installed", 9)
        // A pointed version 1 is used even though version 9 is installed.
        ready(1, select(pointed = Fixtures.writeEnsemble(outside, "pointed", 1)))
    }

    @Test
    fun `installed files win ties and need no newer shipped files`() {
        // Installed, delivered and shipped are all at version 4, and only the installed ensemble
        // has a model, so a ready status at 4 proves installed wins the tie.
        Fixtures.writeEnsemble(installed, "installed", 4)
        // Chosen, the delivered ensemble would replace the installed files and miss its model.
        ready(4, select(delivered = Fixtures.writeEnsemble(outside, "delivered", 4, model = false), context = shipping()))
    }

    @Test
    fun `shipped files newer than installed are used`() {
        Fixtures.writeEnsemble(installed, "installed", 3)
        // Shipped version 4 beats installed version 3. The shipped assets have no model, so the
        // missing-files failure for version 4 shows the shipped ensemble was the one chosen.
        val status = select(context = shipping())
        assertEquals(JalbevanMode.FAILED_TO_CONFIGURE, status.mode)
        assertEquals("Missing files for version: 4", status.debugMessage)
    }

    @Test
    fun `no files anywhere fail to configure`() {
        val status = select()
        assertEquals(JalbevanMode.FAILED_TO_CONFIGURE, status.mode)
        assertEquals(LicensingError.NO_MODELS_FILES_FOUND, status.error)
        assertEquals(app.getString(R.string.no_models_files_found), status.debugMessage)
    }

    @Test
    fun `another architecture is refused`() {
        // The ensemble is refused for its architecture even though pointed files take priority.
        val status = select(pointed = Fixtures.writeEnsemble(outside, "odd", 2, architecture = "Cascade"))
        assertEquals(LicensingError.INVALID_ARCHITECTURE, status.error)
    }

    @Test
    fun `models load from installed files and pointed uris and classify`() {
        val files = Fixtures.writeEnsemble(installed, "installed", 1)
        val ensemble = EnsembleMetadata(files[0].readText())
        // Both loading paths must succeed with the same ensemble, one from the model directory and
        // one from the files' URIs.
        val fromFile = ModelClassifier(store).apply { assertTrue(loadModelFromFile(app, Fixtures.license(), ensemble)) }
        val fromUris = ModelClassifier(store).apply { assertTrue(loadModelFromUris(app, Fixtures.license(), ensemble, files.map(Uri::fromFile))) }
        for (classifier in listOf(fromFile, fromUris)) {
            classifier.computeTransform(Fixtures.SIDE, Fixtures.SIDE, 0)
            for ((label, colour) in listOf("red" to Color.RED, "green" to Color.GREEN)) {
                val candidate = classifier.classify(Bitmap.createBitmap(IntArray(Fixtures.SIDE * Fixtures.SIDE) { colour },
                    Fixtures.SIDE, Fixtures.SIDE, Bitmap.Config.ARGB_8888))
                assertEquals(label, candidate.label.labelId)
                // Each label has one English synonym, "<label> colour".
                assertEquals(mapOf("en" to "$label colour"), candidate.label.synonyms.mapValues { it.value.single().synonym })
                // The model's metadata normalises with mean 0 and std 510, not the defaults of 127.5.
                assertEquals(0.5f, candidate.confidence, 0.01f)
            }
        }
    }

    @Test
    fun `models whose metadata gives another input size classify the scaled frame`() {
        // One row of two pixels: label red reads the red of the left pixel, label green its green.
        val wide = Fixtures.model(height = 1, width = 2) { k, i -> if (i == k) 1f else 0f }
        // Columns 0–111 are green and columns 112–223 are red.
        val greenLeft = IntArray(224 * 224) { if (it % 224 < 112) Color.GREEN else Color.RED }
        for ((model, pixels, label) in listOf(Triple(Fixtures.model(height = 256, width = 256), IntArray(224 * 224) { Color.RED }, "red"),
                Triple(wide, greenLeft, "green"))) {
            // The ensemble metadata is written without a model, and the model is then written,
            // encrypted, under the name the ensemble expects. Each pass overwrites the previous
            // one.
            val files = Fixtures.writeEnsemble(installed, "sized", 1, model = false)
            File(installed, "sized_model.passiosecure").writeBytes(Fixtures.encrypt(model))
            val classifier = ModelClassifier(store).apply { assertTrue(loadModelFromFile(app, Fixtures.license(), EnsembleMetadata(files[0].readText()))) }
            // The frame is 224 × 224 in both cases. One model wants 256 × 256 and the other 1 × 2,
            // so classify must scale the frame to each.
            classifier.computeTransform(224, 224, 0)
            val candidate = classifier.classify(Bitmap.createBitmap(pixels, 224, 224, Bitmap.Config.ARGB_8888))
            assertEquals(label, candidate.label.labelId)
            assertEquals(0.5f, candidate.confidence, 0.01f)
        }
    }

    @Test
    fun `a model stream that arrives in chunks is read whole`() {
        val bytes = ByteArray(20_000) { it.toByte() }
        // As from a network: nothing more is ready after each read.
        val stream = object : FilterInputStream(ByteArrayInputStream(bytes)) { override fun available() = 0 }
        // available() always reports 0, so a reader that trusted it would stop after the first
        // read. The buffer is then copied out whole and compared byte for byte with the source.
        val buffer = StreamBuffer(bytes.size).apply { readFrom(stream) }.buffer
        assertArrayEquals(bytes, ByteArray(bytes.size).also { buffer.get(it) })
    }

    /** The app's context with the test apk's assets, which ship a metadata file of version 4 and no model. */
    private fun shipping(): Context = object : ContextWrapper(app) {
        // The assets come from the test apk archive at a path relative to the working directory;
        // every other call goes to the app context.
        private val shipped = AssetManager().apply { addAssetPath(File("target/test-assets.ap_").absolutePath) }
        override fun getAssets() = shipped
    }
}
