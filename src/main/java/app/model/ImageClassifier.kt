package app.model

import ai.jalbevan.passiosdk.platform.ClassificationCandidate
import ai.jalbevan.passiosdk.platform.arch.LabelMetadata
import android.graphics.Bitmap
import android.util.Size
import app.fileutil.createFloatMatrix
import app.recognition.TFLiteRecognizer

class ImageClassifier(labelMetadatas: List<LabelMetadata>, inputSize: Size) :
    TFLiteRecognizer<String>(inputSize, ArrayList(labelMetadatas.map { it.labelId })) {

    private val labels: List<LabelMetadata> = labelMetadatas
    // Allocated on the first classify and reused afterwards. It is sized to the label count.
    private val outputs: Lazy<Array<FloatArray?>> = lazy { createFloatMatrix(labels.size) }

    /**
     * Classify specified bitmap.
     *
     * @param bitmap  The bitmap to classify
     */
    fun classify(bitmap: Bitmap): ClassificationCandidate {
        // A bitmap of another size, as when the model's metadata gives another input size, is
        // scaled to inputSize, so that intValues holds width*height pixels.
        val input = if (bitmap.width == inputSize.width && bitmap.height == inputSize.height) bitmap
            else Bitmap.createScaledBitmap(bitmap, inputSize.width, inputSize.height, true)
        input.getPixels(
            intValues,
            0,
            // strides
            input.width,
            0,
            0,
            input.width,
            input.height
        )
        // Preprocess the image data.
        imgData.rewind()
        for (i in 0 until inputSize.height) {
            for (j in 0 until inputSize.width) {
                // Reads next pixel from bitmap
                val pixelValue = intValues[i * inputSize.width + j]
                // Channels go in R, G, B order from ARGB pixels, and alpha is dropped. Quantized
                // models take raw 0–255 bytes; float models take (v - mean) / std.
                if (quantized) {
                    // Quantized model
                    imgData.put((pixelValue shr 16 and 0xFF).toByte())
                    imgData.put((pixelValue shr 8 and 0xFF).toByte())
                    imgData.put((pixelValue and 0xFF).toByte())
                } else { // Float model
                    imgData.putFloat(((pixelValue shr 16 and 0xFF) - mean) / std)
                    imgData.putFloat(((pixelValue shr 8 and 0xFF) - mean) / std)
                    imgData.putFloat(((pixelValue and 0xFF) - mean) / std)
                }
            }
        }

        // Run inference
        val outputMap = HashMap<Int, Any>()
        outputMap[0] = outputs.value
        tfLite.runForMultipleInputsOutputs(arrayOf<Any>(imgData), outputMap)

        // Find the best classification
        var maxConfidence = 0.0f
        var argMax = 0
        val output = (outputMap[0] as Array<FloatArray>)[0]
        for (i in output.indices) {
            // Starting from zero means non-positive scores never win. If none is positive, the
            // first label is returned with confidence 0.
            if (output[i] > maxConfidence) {
                maxConfidence = output[i]
                argMax = i
            }
        }
        return ClassificationCandidate(labels[argMax], maxConfidence)
    }
}
