/*
 * Builds a matrix of three null byte rows, or a matrix of one zero-filled float row of the given
 * size.
 */
package app.fileutil

internal fun createByteMatrix(): Array<ByteArray?> = Array(3) { null }

internal fun createFloatMatrix(size: Int): Array<FloatArray?> = Array(1) { base -> FloatArray(size) { index -> FloatZeroLambda(base, index) } }
