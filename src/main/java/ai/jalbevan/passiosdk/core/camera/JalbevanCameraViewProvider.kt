/*
 * Supplies the preview view and lifecycle owner that the CameraX proxy binds its use cases to,
 * plus the lens choice.
 */
package ai.jalbevan.passiosdk.core.camera

import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner

interface JalbevanCameraViewProvider {
    fun requestPreviewView(): PreviewView

    fun requestCameraLifecycleOwner(): LifecycleOwner

    /**
     * BACK and FRONT map to the CameraX back and front lens when the camera starts.
     */
    enum class CameraFacing {
        BACK,
        FRONT;
    }
}
