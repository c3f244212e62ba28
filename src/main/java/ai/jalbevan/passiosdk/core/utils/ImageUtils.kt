/*
 * Copies camera image planes into reusable byte arrays and passes YUV 4:2:0 data to a native
 * routine that fills an ARGB int array. The arrays filled by copyPlanesToBytes have the form of
 * the byte parameters that convertYUV420ToARGB8888 takes.
 */
package ai.jalbevan.passiosdk.core.utils

import androidx.camera.core.ImageProxy

/** Utility class for manipulating images. */
object ImageUtils {

    private external fun nativeConvertYUV420ToARGB8888(
        yData: ByteArray,
        uData: ByteArray?,
        vData: ByteArray?,
        width: Int,
        height: Int,
        output: IntArray,
        yRowStride: Int,
        uvRowStride: Int,
        uvPixelStride: Int,
        halfSize: Boolean
    )

    /**
     * yuvBytes needs at least as many slots as there are planes. Each array is kept across calls
     * and is replaced only when it is missing or its size differs from the buffer capacity.
     */
    fun copyPlanesToBytes(planes: Array<ImageProxy.PlaneProxy>, yuvBytes: Array<ByteArray?>) {
        for (i in planes.indices) {
            val buffer = planes[i].buffer
            // Rewinding sets the position to zero, so get reads from the start even if the buffer
            // was read before.
            buffer.rewind()
            if (yuvBytes[i] == null) {
                yuvBytes[i] = ByteArray(buffer.capacity())
            }
            else if (yuvBytes[i]!!.size != buffer.capacity()){
                yuvBytes[i] = ByteArray(buffer.capacity())
            }
            buffer.get(yuvBytes[i]!!)
        }
    }

    fun convertYUV420ToARGB8888(
        yData: ByteArray,
        uData: ByteArray,
        vData: ByteArray,
        width: Int,
        height: Int,
        yRowStride: Int,
        uvRowStride: Int,
        uvPixelStride: Int,
        out: IntArray
    ) {
        // halfSize is always false here, and the pixels are written into out, which the caller
        // allocates.
        return nativeConvertYUV420ToARGB8888(
            yData,
            uData,
            vData,
            width,
            height,
            out,
            yRowStride,
            uvRowStride,
            uvPixelStride,
            false
        )
    }
}
