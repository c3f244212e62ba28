/*
 * Decrypts AES-CBC data with PKCS7 padding through a single Cipher, reached through a lazily
 * created instance. Each method first re-initializes that Cipher in decrypt mode with the key and
 * IV it is given, so no state carries over from a previous call.
 */
package crypto

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesCipher {

    private val cipher = Cipher.getInstance(
        "AES/CBC/PKCS7Padding"
    )

    /**
     * This is an upper bound, because padding is removed only when doFinal runs.
     */
    fun getOutputSize(length: Int, key: ByteArray, iv: ByteArray): Int{
        val secretKeySpec = SecretKeySpec(key, "AES")
        val ivParameterSpec =
            IvParameterSpec(
                iv
            )
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKeySpec,
            ivParameterSpec
        )
        return cipher.getOutputSize(length)
    }

    fun decryptBuffer(inputBuffer: ByteBuffer, outputBuffer: ByteBuffer, key: ByteArray, iv: ByteArray) {
        val secretKeySpec = SecretKeySpec(key, "AES")
        val ivParameterSpec =
            IvParameterSpec(
                iv
            )
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKeySpec,
            ivParameterSpec
        )
        // Reads inputBuffer from its position to its limit and advances outputBuffer's position
        // past the plaintext it writes.
        cipher.doFinal(inputBuffer, outputBuffer)
    }

    fun decrypt(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        val secretKeySpec = SecretKeySpec(key, "AES")
        val ivParameterSpec =
            IvParameterSpec(
                iv
            )
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKeySpec,
            ivParameterSpec
        )

        // A wrong key or IV usually fails the padding check with BadPaddingException, which
        // decodeLicense turns into null.
        return cipher.doFinal(data)
    }

    companion object {

        val instance: AesCipher by lazy { AesCipher() }
    }
}
