package ai.jalbevan.passiosdk.platform

import android.graphics.Bitmap

/**
 * Candidates and bitmap describe the same frame.
 */
interface ObjectDetectionListener {
    /**
     * callback from the camera with the final list object detection candidates
     * and bitmap of the current image
     */
    fun onObjectDetectionResult(candidates: List<ObjectDetectionCandidate>, bitmap: Bitmap)
}
