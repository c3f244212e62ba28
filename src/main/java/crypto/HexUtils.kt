/*
 * Converts bytes to uppercase two-digit hex and back, two characters per byte.
 */
package crypto

fun ByteArray.toHexString(): String =
    this.joinToString("") { String.format("%02X", it.toInt() and 0xff) }

fun String.hexToBytes(): ByteArray =
    this.chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray()
