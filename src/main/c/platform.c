/*
 * Native part of the SDK (library "platform"): YUV 4:2:0 to ARGB_8888 conversion of camera frames.
 */
#include <jni.h>
#include <stdint.h>

static inline int clamp18(int v) {
    return v < 0 ? 0 : (v > 262143 ? 262143 : v);
}

/* BT.601 video range, in fixed point with 10 fractional bits; alpha is always 0xFF. */
static inline jint yuv_to_argb(int y, int u, int v) {
    int y1192 = 1192 * (y - 16 < 0 ? 0 : y - 16);
    u -= 128;
    v -= 128;
    int r = clamp18(y1192 + 1634 * v);
    int g = clamp18(y1192 - 833 * v - 400 * u);
    int b = clamp18(y1192 + 2066 * u);
    return (jint) (0xff000000u | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff));
}

/*
 * Y plane plus U and V planes with their own row and pixel strides, as in a camera's YUV_420_888
 * frame. halfSize is never set by the SDK and is not supported.
 */
JNIEXPORT void JNICALL
Java_ai_jalbevan_passiosdk_core_utils_ImageUtils_nativeConvertYUV420ToARGB8888(
        JNIEnv *env, jobject thiz, jbyteArray yData, jbyteArray uData, jbyteArray vData,
        jint width, jint height, jintArray output, jint yRowStride, jint uvRowStride,
        jint uvPixelStride, jboolean halfSize) {
    (void) thiz;
    (void) halfSize;
    if (yData == NULL || uData == NULL || vData == NULL || output == NULL) return;
    jsize yLen = (*env)->GetArrayLength(env, yData);
    jsize uLen = (*env)->GetArrayLength(env, uData);
    jsize vLen = (*env)->GetArrayLength(env, vData);
    jsize outLen = (*env)->GetArrayLength(env, output);
    jbyte *y = (*env)->GetByteArrayElements(env, yData, NULL);
    jbyte *u = (*env)->GetByteArrayElements(env, uData, NULL);
    jbyte *v = (*env)->GetByteArrayElements(env, vData, NULL);
    jint *out = (*env)->GetIntArrayElements(env, output, NULL);

    for (int j = 0; j < height; j++) {
        int yRow = yRowStride * j;
        int uvRow = uvRowStride * (j >> 1);
        for (int i = 0; i < width; i++) {
            int yi = yRow + i;
            int uvi = uvRow + (i >> 1) * uvPixelStride;
            int o = j * width + i;
            if (yi >= yLen || uvi >= uLen || uvi >= vLen || o >= outLen) continue;
            out[o] = yuv_to_argb((uint8_t) y[yi], (uint8_t) u[uvi], (uint8_t) v[uvi]);
        }
    }

    (*env)->ReleaseIntArrayElements(env, output, out, 0);
    (*env)->ReleaseByteArrayElements(env, vData, v, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, uData, u, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, yData, y, JNI_ABORT);
}
