package ai.jalbevan.passiosdk.platform

import android.graphics.Bitmap

/**
 * Only the most certain candidate is delivered, together with the image it came from.
 */
interface ClassificationListener {
    /**
     * callback from the camera with the final classification (most certain)
     * and bitmap of the current image
     *
     * [SeeAlso JalbevanSDK.startDetection]
     */
    fun onClassificationResult(candidate: ClassificationCandidate, bitmap: Bitmap)
}
