/*
 * Stand-in for the licence key lookup (AuthenticationService.nativeGetJalbevanKeys). It knows no
 * key: every call answers two fresh random 16-character strings, so no licence ever decodes and
 * the SDK reports a decoding error. Linked into the "platform" library beside src/main/c.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void random_text(char *out, int len) {
    static const char alphabet[] =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    unsigned char bytes[64];
    FILE *f = fopen("/dev/urandom", "rb");
    size_t got = f ? fread(bytes, 1, (size_t) len, f) : 0;
    if (f) fclose(f);
    for (int i = 0; i < len; i++) {
        unsigned char b = (size_t) i < got ? bytes[i] : (unsigned char) rand();
        out[i] = alphabet[b % (sizeof(alphabet) - 1)];
    }
    out[len] = '\0';
}

JNIEXPORT jobjectArray JNICALL
Java_ai_jalbevan_passiosdk_core_authentication_AuthenticationService_nativeGetJalbevanKeys(
        JNIEnv *env, jobject thiz, jstring developerKey) {
    (void) thiz;
    (void) developerKey;
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jobjectArray keys = (*env)->NewObjectArray(env, 2, stringClass, NULL);
    char text[17];
    for (int i = 0; i < 2; i++) {
        random_text(text, 16);
        (*env)->SetObjectArrayElement(env, keys, i, (*env)->NewStringUTF(env, text));
    }
    return keys;
}
