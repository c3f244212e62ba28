/*
 * Decrypts an encrypted TensorFlow Lite model, from a file or from the app's assets, into memory
 * and builds an Interpreter over it for subclasses to run. The file path also reads the model's
 * metadata, taking the input width and height and the first channel's normalization mean and std
 * from it. Those values then size the lazily created imgData and intValues buffers. Call a load
 * method before touching tfLite, imgData or intValues, since all three depend on it.
 */
package app.recognition

import android.content.Context
import android.util.Size
import crypto.AesCipher
import crypto.StreamBuffer
import app.fileutil.Logger
import app.fileutil.MemoryInfo
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.metadata.MetadataExtractor
import org.tensorflow.lite.support.metadata.schema.NormalizationOptions

abstract class TFLiteRecognizer<T>(
    var inputSize: Size,
    labels: ArrayList<T>,
    private var memoryThreshold: Long?,
    val quantized: Boolean
) {

    /**
     * Defaults used when the model has no metadata or no normalization options; loadModel replaces
     * them with the model's first-channel values.
     */
    var std = 127.5f
        private set
    var mean = 127.5f
        private set

    constructor(inputSize: Size, labels: ArrayList<T>) : this(inputSize, labels, null, false)

    /**
     * Set only by a load method; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var tfLite: Interpreter
        private set

    /**
     * 1 byte per channel when quantized, 4 for float; batch 1, 3 channels. E.g. 224x224 float:
     * 4*224*224*3 = 602,112 bytes. Like intValues, it is sized on first use, after loadModel has
     * taken the input size from the model's metadata.
     */
    val imgData: ByteBuffer by lazy {
        ByteBuffer.allocateDirect((if (quantized) 1 else 4) * 1 * inputSize.width * inputSize.height * 3)
            .apply { order(ByteOrder.nativeOrder()) }
    }

    /**
     * One int per pixel, e.g. 50,176 entries for a 224x224 input.
     */
    val intValues by lazy { IntArray(inputSize.width * inputSize.height) }

    fun loadModel(modelFile: File, key1: String, key2: String) {
        val inputStream = FileInputStream(modelFile)
        val outSize =
            AesCipher.instance.getOutputSize(inputStream.available(), key1.toByteArray(), key2.toByteArray())
        val modelBuffer = StreamBuffer(outSize)
        inputStream.use { modelBuffer.readFrom(it) }
        // Decrypt the model into memory before handing it to the interpreter
        AesCipher.instance.decryptBuffer(
            modelBuffer.buffer,
            modelBuffer.outputBuffer,
            key1.toByteArray(),
            key2.toByteArray()
        )
        // Resets the position to zero so the extractor and the interpreter read the model from its
        // first byte.
        modelBuffer.buffer.rewind()
        MetadataExtractor(modelBuffer.buffer).let { extractor ->
            if (extractor.hasMetadata() && extractor.isMinimumParserVersionSatisfied) {
                val shape = extractor.getInputTensorShape(0)!!
                // The shape is [batch, height, width, channels].
                inputSize = Size(shape[2], shape[1])
                val inputTensorMetadata = extractor.getInputTensorMetadata(0)
                // The as? cast yields null when the first process unit holds other options, which
                // leaves the defaults in place.
                val normalizationTransform =
                    inputTensorMetadata?.processUnits(0)?.options(NormalizationOptions()) as? NormalizationOptions
                normalizationTransform?.let {
                    std = it.std(0)
                    mean = it.mean(0)
                }
            }
        }
        tfLite = Interpreter(modelBuffer.buffer, createOptions())
    }

    fun loadModelFromAssets(context: Context, modelName: String, key1: String, key2: String) {
        val inputStream = context.assets.open(modelName)
        val outSize =
            AesCipher.instance.getOutputSize(inputStream.available(), key1.toByteArray(), key2.toByteArray())
        val modelBuffer = StreamBuffer(outSize)
        inputStream.use { modelBuffer.readFrom(it) }
        AesCipher.instance.decryptBuffer(
            modelBuffer.buffer,
            modelBuffer.outputBuffer,
            key1.toByteArray(),
            key2.toByteArray()
        )
        // No metadata is read on this path, so inputSize, mean and std keep their constructor or
        // default values.
        tfLite = Interpreter(modelBuffer.buffer, createOptions())
    }

    private fun createOptions() = Interpreter.Options().apply {
        setNumThreads(threadCount)
        // XNNPACK is turned on when no threshold was given or available memory is above it; e.g. a
        // threshold of 500,000,000 with 400,000,000 available leaves it off.
        if (memoryThreshold == null) {
            setUseXNNPACK(true)
            Logger.log(TFLiteRecognizer::class.java.simpleName, "Applied XNN Pack")
        } else {
            val availableMemory = MemoryInfo.availableMemory()
            if (availableMemory > memoryThreshold!!) {
                setUseXNNPACK(true)
                Logger.log(TFLiteRecognizer::class.java.simpleName, "Applied XNN Pack")
            }
        }
    }

    companion object {
        // Half of the available cores, or the single core if only one
        private val threadCount by lazy {
            // E.g. 8 cores give 4 threads, 3 give 1, and 1 gives 1.
            Runtime.getRuntime().availableProcessors().let { if (it > 1) it / 2 else it }
        }
    }

}
