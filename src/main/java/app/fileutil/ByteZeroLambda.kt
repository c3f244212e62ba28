/*
 * A function of two Ints that ignores both arguments and always returns byte zero.
 */
package app.fileutil

internal val ByteZeroLambda: (Int, Int) -> Byte = { _, _ -> 0.toByte() }
