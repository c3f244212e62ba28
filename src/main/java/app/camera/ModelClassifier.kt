package app.camera

import ai.jalbevan.passiosdk.platform.ClassificationCandidate
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import android.util.Size
import app.auth.LicenseConfig
import app.files.ModelFileStore
import app.json.EnsembleMetadata
import app.model.ImageClassifier
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.abs

/*
 *
 * Loads the classification model from assets, the model files directory or URIs and runs it on frames.
 *
 */
class ModelClassifier(private val fileManager: ModelFileStore) : AssetLoader {

    /**
     * Null until a load succeeds. classify requires a loaded model.
     */
    private var classifier: ImageClassifier? = null
    private lateinit var frameToClassTransform: Matrix
    /**
     * Reused as the model input for every frame. Its 224x224 size must match the Size given to
     * each ImageClassifier and the crop size in computeTransform.
     */
    private val modelBitmap = Bitmap.createBitmap(
        224,
        224,
        Bitmap.Config.ARGB_8888
    )

    /**
     * Load model from the assets model directory using the license configuration keys.
     */
    fun loadModelLazily(
        context: Context,
        licenseConfiguration: LicenseConfig,
        ensemble: EnsembleMetadata
    ): Boolean {
        val labelMetadata = ensemble.labelMetadata
        // Only the first model entry is used. first() throws if the ensemble lists none.
        val filename = ensemble.architecture.modelInfos.first().filename
        classifier = loadAsset(name = filename, initBlock = {
            val classifier =
                ImageClassifier(labelMetadata, Size(224, 224))
            // Load model
            classifier.loadModelFromAssets(
                context,
                filename,
                licenseConfiguration.credentials.primaryKey,
                licenseConfiguration.credentials.secondaryKey
            )
            return@loadAsset classifier
        })

        // True only when loadAsset yielded a classifier.
        return classifier != null
    }

    /**
     * Load model from the model files directory using the license configuration keys.
     */
    fun loadModelFromFile(
        context: Context,
        licenseConfiguration: LicenseConfig,
        ensemble: EnsembleMetadata
    ): Boolean {
        val labelMetadata = ensemble.labelMetadata
        val filename = ensemble.architecture.modelInfos.first().filename
        val modelFile =
            File(fileManager.getModelDirPath(context) + File.separator + filename)
        // Only a missing file is reported as false; other load errors propagate. On failure the
        // previously loaded classifier stays in place.
        return try {
            val classifier =
                ImageClassifier(labelMetadata, Size(224, 224))
            // Load model
            classifier.loadModel(
                modelFile,
                licenseConfiguration.credentials.primaryKey,
                licenseConfiguration.credentials.secondaryKey
            )
            this.classifier = classifier
            true
        } catch (e: FileNotFoundException) {
            false
        }
    }

    /**
     * Load model from the URI whose path contains the model filename, using the license configuration keys.
     *
     */
    fun loadModelFromUris(
        context: Context,
        licenseConfiguration: LicenseConfig,
        ensemble: EnsembleMetadata,
        uris: List<Uri>
    ): Boolean {
        val labelMetadata = ensemble.labelMetadata
        val filename = ensemble.architecture.modelInfos.first().filename
        // Picks the first URI whose path contains the filename as a substring. Returns false
        // without touching the current classifier when none matches.
        val modelUri = uris.firstOrNull { it.path?.contains(filename) == true } ?: return false
        return try {
            // The path is non-null here because the match above required it.
            val modelFile = File(modelUri.path!!)
            val classifier =
                ImageClassifier(labelMetadata, Size(224, 224))
            // Load model
            classifier.loadModel(
                modelFile,
                licenseConfiguration.credentials.primaryKey,
                licenseConfiguration.credentials.secondaryKey
            )
            this.classifier = classifier
            true
        } catch (e: FileNotFoundException) {
            false
        }
    }

    /**
     * Run model on specified bitmap.
     * @param bitmap - the bitmap image
     */
    fun classify(bitmap: Bitmap): ClassificationCandidate {
        // computeTransform must have run first, otherwise the lateinit matrix throws.
        val canvas = Canvas(modelBitmap)
        canvas.drawBitmap(bitmap, frameToClassTransform, null)
        return classifier!!.classify(modelBitmap)
    }


    /**
     * Compute transformation matrix
     * @param frameToCropWidth Width of the bitmap
     * @param frameToCropHeight Height of the bitmap
     * @param rotation Bitmap rotation
     */
    fun computeTransform(frameToCropWidth: Int, frameToCropHeight: Int, rotation: Int) {
        // map frame to crop frame
        val wCrop = 224
        val hCrop = 224
        frameToClassTransform = Matrix()
        // Rotation is done about the frame centre: move the centre to the origin, rotate, and
        // shift it to the crop centre at the end.
        if (rotation != 0 && rotation % 90 == 0) {
            val dx = -frameToCropWidth / 2.0f
            val dy = -frameToCropHeight / 2.0f
            frameToClassTransform.postTranslate(dx, dy)
            frameToClassTransform.postRotate(rotation.toFloat())
        }
        // For 90 or 270 degrees the rotated frame's width and height swap before scaling. Example:
        // 640x480 at 90 gives w=480 and h=640, so sX=224/480≈0.467 and sY=0.35, followed by a
        // shift of (112, 112).
        val swap = (abs(rotation) + 90) % 180 == 0
        val w = if (swap) frameToCropHeight else frameToCropWidth
        val h = if (swap) frameToCropWidth else frameToCropHeight
        // Each axis is scaled on its own, so the aspect ratio is not kept.
        if (w != wCrop || h != hCrop) {
            val sX = wCrop.toFloat() / w
            val sY = hCrop.toFloat() / h
            frameToClassTransform.postScale(sX, sY)
        }
        if (rotation != 0) {
            frameToClassTransform.postTranslate(wCrop / 2.0f, hCrop / 2.0f)
        }
    }
}
