/*
 * Builds test input for the SDK: an Activity that serves a PreviewView and an always-resumed
 * lifecycle, licence and ensemble JSON, encrypted TFLite models and one-colour YUV frames.
 * writeEnsemble writes metadata JSON naming the model file next to a model from model(), encrypted
 * with KEY1 as key and KEY2 as IV, the pair licenseJson lists under configurationsFile. Frame
 * turns one ARGB colour, through yuv(), into three strided planes.
 */
package testutil

import ai.jalbevan.passiosdk.core.camera.JalbevanCameraViewProvider
import android.app.Activity
import android.media.Image
import android.os.Bundle
import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.camera.core.ImageProxy
import app.auth.LicenseConfig
import com.google.flatbuffers.FlatBufferBuilder
import java.io.File
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.tensorflow.lite.schema.Buffer
import org.tensorflow.lite.schema.BuiltinOperator
import org.tensorflow.lite.schema.Metadata
import org.tensorflow.lite.schema.Model
import org.tensorflow.lite.schema.Operator
import org.tensorflow.lite.schema.OperatorCode
import org.tensorflow.lite.schema.SubGraph
import org.tensorflow.lite.schema.Tensor
import org.tensorflow.lite.schema.TensorType
import org.tensorflow.lite.support.metadata.schema.ModelMetadata
import org.tensorflow.lite.support.metadata.schema.NormalizationOptions
import org.tensorflow.lite.support.metadata.schema.ProcessUnit
import org.tensorflow.lite.support.metadata.schema.ProcessUnitOptions
import org.tensorflow.lite.support.metadata.schema.SubGraphMetadata
import org.tensorflow.lite.support.metadata.schema.TensorMetadata

/** An app's screen: a PreviewView filling an Activity that provides the camera view and lifecycle. */
class CameraActivity : Activity(), JalbevanCameraViewProvider, LifecycleOwner {
    val preview by lazy { PreviewView(this) }
    /**
     * Always RESUMED and drops observers, so whatever binds to this owner treats it as active and
     * never sees it stop.
     */
    override val lifecycle = object : Lifecycle() {
        override fun addObserver(observer: LifecycleObserver) {}
        override fun removeObserver(observer: LifecycleObserver) {}
        override val currentState = State.RESUMED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(preview)
    }

    override fun requestPreviewView() = preview
    override fun requestCameraLifecycleOwner() = this
}

/** Test input: licences, encrypted models, ensembles and camera frames. */
object Fixtures {
    /**
     * Both are 16 ASCII bytes: in encrypt, KEY1 serves as the AES-128 key and KEY2 as the CBC IV,
     * and licenseJson hands out the same pair.
     */
    const val KEY1 = "0123456789abcdef"
    const val KEY2 = "fedcba9876543210"
    const val SIDE = 224
    /**
     * The order fixes the output units (unit 0 is red, unit 1 green), and the count sets the
     * model's output size.
     */
    val LABELS = listOf("red", "green")

    /**
     * A null platform leaves projects empty; any other value is pasted in unescaped as
     * projects.platform, so it must be valid JSON itself.
     */
    fun licenseJson(until: String = "2099-12-31", platform: String? = """{"enabled":true}""") = """
        {"configurationsFile":{"key1":"$KEY1","key2":"$KEY2","url":"https://keys.example"},
         "until":"$until","trialMode":{"enabled":false},"daysToCheckLicense":7,
         "projects":{${platform?.let { "\"platform\":$it" } ?: ""}},"developer":"tests"}"""

    fun license() = LicenseConfig(licenseJson())

    /**
     * One stage-0 classifier pointing at filename, plus labelMetadata keyed by each label with a
     * single English synonym such as "red colour".
     */
    fun ensembleJson(version: Int, filename: String, architecture: String = "Individual Classifier") = JSONObject()
        .put("projectId", "tests").put("ensembleVersion", version)
        .put("architecture", JSONObject().put("id", "a").put("name", architecture).put(
            "structure", org.json.JSONArray().put(JSONObject().put("modelTypeName", "classifier").put("filename", filename).put("stage", 0))))
        .put("labelMetadata", JSONObject().apply {
            LABELS.forEach { put(it, JSONObject().put("labelId", it).put("path", "").put("displayName", it).put("description", "")
                .put("en", org.json.JSONArray().put(JSONObject().put("synonymId", "1").put("synonym", "$it colour")))) }
        }).toString()

    /** Writes <prefix>_passiometadata and, with model, <prefix>_model.passiosecure into dir. */
    fun writeEnsemble(dir: File, prefix: String, version: Int, model: Boolean = true, architecture: String = "Individual Classifier"): List<File> {
        dir.mkdirs()
        val filename = "${prefix}_model.passiosecure"
        // The metadata names the model file even when model is false and that file is not written.
        val meta = File(dir, "${prefix}_passiometadata").apply { writeText(ensembleJson(version, filename, architecture)) }
        if (!model) return listOf(meta)
        return listOf(meta, File(dir, filename).apply { writeBytes(encrypt(model())) })
    }

    /**
     * PKCS7 padding grows the input to the next multiple of 16: 100 bytes become 112, and 96 also
     * become 112.
     */
    fun encrypt(bytes: ByteArray): ByteArray = Cipher.getInstance("AES/CBC/PKCS7Padding").run {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(KEY1.toByteArray(), "AES"), IvParameterSpec(KEY2.toByteArray()))
        doFinal(bytes)
    }

    /**
     * One FULLY_CONNECTED operator over a height x width x 3 float input: by default output k is the
     * mean of channel k (red, then green). Its metadata normalises with the given mean and std.
     */
    fun model(mean: Float = 0f, std: Float = 510f, height: Int = SIDE, width: Int = SIDE,
              weight: (Int, Int) -> Float = { k, i -> if (i % 3 == k) 1f / (height * width) else 0f }): ByteArray {
        // n is the flattened input length, 224 × 224 × 3 = 150528 by default. Because channels are
        // interleaved, the default weight makes output k the mean of channel k. Under the
        // metadata's (x − mean) / std normalisation with mean 0 and std 510, a solid 255-red image
        // scores 0.5 red and 0 green.
        val n = height * width * 3
        // Row-major, with one row of n little-endian floats per label, as the weights tensor's
        // shape [labels, n] reads them.
        val weights = ByteBuffer.allocate(LABELS.size * n * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        for (k in LABELS.indices) for (i in 0 until n) weights.putFloat(weight(k, i))
        val b = FlatBufferBuilder(LABELS.size * n * 4 + 4096)
        // Buffer 0 stays empty, so the image and scores tensors that point at it carry no data; 1
        // holds the weights, 2 a zero bias of one float per label, and 3 the metadata.
        val buffers = intArrayOf(
            Buffer.createBuffer(b, 0),
            Buffer.createBuffer(b, Buffer.createDataVector(b, weights.array())),
            Buffer.createBuffer(b, Buffer.createDataVector(b, ByteArray(LABELS.size * 4))),
            Buffer.createBuffer(b, Buffer.createDataVector(b, metadata(mean, std))),
        )
        fun tensor(name: String, shape: IntArray, buffer: Int) = Tensor.createTensor(
            b, Tensor.createShapeVector(b, shape), TensorType.FLOAT32, buffer.toLong(), b.createString(name), 0, false, 0, 0, false, 0)
        // Indices 0 to 3 are what the operator's inputs and outputs and the subgraph's input and
        // output refer to, so this order must stay.
        val tensors = intArrayOf(
            tensor("image", intArrayOf(1, height, width, 3), 0),
            tensor("weights", intArrayOf(LABELS.size, n), 1),
            tensor("bias", intArrayOf(LABELS.size), 2),
            tensor("scores", intArrayOf(1, LABELS.size), 0),
        )
        val op = Operator.createOperator(b, 0, Operator.createInputsVector(b, intArrayOf(0, 1, 2)),
            Operator.createOutputsVector(b, intArrayOf(3)), 0, 0, 0, 0, 0, 0)
        val graph = SubGraph.createSubGraph(b, SubGraph.createTensorsVector(b, tensors), SubGraph.createInputsVector(b, intArrayOf(0)),
            SubGraph.createOutputsVector(b, intArrayOf(3)), SubGraph.createOperatorsVector(b, intArrayOf(op)), 0)
        // The operator goes into both the deprecated byte field and builtinCode, so readers of
        // either field find FULLY_CONNECTED.
        val code = OperatorCode.createOperatorCode(b, BuiltinOperator.FULLY_CONNECTED.toByte(), 0, 1, BuiltinOperator.FULLY_CONNECTED)
        val meta = Metadata.createMetadata(b, b.createString("TFLITE_METADATA"), 3)
        val root = Model.createModel(b, 3, Model.createOperatorCodesVector(b, intArrayOf(code)),
            Model.createSubgraphsVector(b, intArrayOf(graph)), 0, Model.createBuffersVector(b, buffers), 0,
            Model.createMetadataVector(b, intArrayOf(meta)), 0)
        Model.finishModelBuffer(b, root)
        return b.sizedByteArray()
    }

    /**
     * One normalisation unit with a single mean and std for the input tensor, whose metadata is
     * named like the model's image and scores tensors.
     */
    private fun metadata(mean: Float, std: Float): ByteArray {
        val b = FlatBufferBuilder(256)
        val norm = NormalizationOptions.createNormalizationOptions(
            b, NormalizationOptions.createMeanVector(b, floatArrayOf(mean)), NormalizationOptions.createStdVector(b, floatArrayOf(std)))
        val unit = ProcessUnit.createProcessUnit(b, ProcessUnitOptions.NormalizationOptions, norm)
        val input = TensorMetadata.createTensorMetadata(b, b.createString("image"), 0, 0, 0,
            TensorMetadata.createProcessUnitsVector(b, intArrayOf(unit)), 0, 0)
        val output = TensorMetadata.createTensorMetadata(b, b.createString("scores"), 0, 0, 0, 0, 0, 0)
        val graph = SubGraphMetadata.createSubGraphMetadata(b, 0, 0, SubGraphMetadata.createInputTensorMetadataVector(b, intArrayOf(input)),
            SubGraphMetadata.createOutputTensorMetadataVector(b, intArrayOf(output)), 0, 0, 0, 0, 0, 0)
        val root = ModelMetadata.createModelMetadata(b, b.createString("test"), 0, 0,
            ModelMetadata.createSubgraphMetadataVector(b, intArrayOf(graph)), 0, 0, 0, b.createString("1.0.0"))
        ModelMetadata.finishModelMetadataBuffer(b, root)
        return b.sizedByteArray()
    }

    /** BT.601 video range, as the camera gives it. */
    fun yuv(argb: Int): IntArray {
        val r = argb shr 16 and 0xFF; val g = argb shr 8 and 0xFF; val bl = argb and 0xFF
        // Truncates toward zero: pure red gives Y 81, U 90, V 239, and pure green gives Y 144, U
        // 53, V 34.
        return intArrayOf(
            (16 + 0.257 * r + 0.504 * g + 0.098 * bl).toInt(),
            (128 - 0.148 * r - 0.291 * g + 0.439 * bl).toInt(),
            (128 + 0.439 * r - 0.368 * g - 0.071 * bl).toInt())
    }

    /** A YUV_420_888 frame of one colour: rows padded to a wider stride, U and V interleaved (pixel stride 2). */
    class Frame(override val width: Int, override val height: Int, argb: Int) : ImageProxy {
        /**
         * Set by close, so a test can check whether the consumer closed the frame.
         */
        var closed = false
        /**
         * Sixteen padding bytes per row, so readers must step by rowStride, not by width.
         */
        private val rowStride = width + 16
        override val planes: Array<ImageProxy.PlaneProxy>

        init {
            val (y, u, v) = yuv(argb)
            // The last chroma row holds width / 2 samples at pixel stride 2 and ends width − 1
            // bytes in; at 640 × 360 this is 656 × 179 + 639 = 118063.
            val uvLength = rowStride * (height / 2 - 1) + width - 1
            // Even offsets hold U and odd offsets hold V; the U and V planes are overlapping
            // slices of these bytes, one byte apart.
            val uv = ByteArray(uvLength + 1) { if (it % 2 == 0) u.toByte() else v.toByte() }
            // The Y plane's last row is unpadded: 656 × 359 + 640 = 236144 bytes at 640 × 360.
            planes = arrayOf(
                plane(ByteArray(rowStride * (height - 1) + width) { y.toByte() }, 1),
                plane(uv.copyOfRange(0, uvLength), 2),
                plane(uv.copyOfRange(1, uvLength + 1), 2))
        }

        private fun plane(bytes: ByteArray, stride: Int) = object : ImageProxy.PlaneProxy {
            override val buffer: ByteBuffer = ByteBuffer.allocateDirect(bytes.size).put(bytes).apply { rewind() }
            override val rowStride = this@Frame.rowStride
            override val pixelStride = stride
        }

        /**
         * Reports the frame's size but no planes, so pixel data is reachable only through the
         * ImageProxy planes.
         */
        override val image: Image = object : Image() {
            override fun getFormat() = 35
            override fun getWidth() = this@Frame.width
            override fun getHeight() = this@Frame.height
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes(): Array<Plane> = emptyArray()
            override fun close() {}
        }

        /**
         * Only marks the frame; its buffers stay readable.
         */
        override fun close() {
            closed = true
        }
    }
}
