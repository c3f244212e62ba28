package ai.jalbevan.passiosdk.platform

import android.graphics.RectF

/**
 * jalbevanID, name and confidence can be changed after creation. boundingBox cannot be reassigned,
 * but the RectF it holds is mutable.
 */
data class ObjectDetectionCandidate(var jalbevanID: String, var name:String, var confidence:Float, val boundingBox: RectF)
