/*
 * Stand-in for CameraX's ProcessCameraProvider (not served on Maven Central): one provider per
 * process that binds use cases to a stand-in Camera and keeps what it bound.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {

    var boundCamera: Camera? = null
        private set
    var lifecycleOwner: LifecycleOwner? = null
        private set

    fun unbindAll() {
        boundCamera = null
        lifecycleOwner = null
    }

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        val camera = Camera(selector.lensFacing, useCases.toList())
        boundCamera = camera
        lifecycleOwner = owner
        return camera
    }

    companion object {
        private val provider = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(provider)
    }
}
