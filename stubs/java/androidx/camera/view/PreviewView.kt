/*
 * Stand-in for CameraX's PreviewView (not served on Maven Central): a plain View that holds the
 * implementation mode and the surface provider a Preview is given. It shows nothing.
 */
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    var implementationMode = ImplementationMode.PERFORMANCE

    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
