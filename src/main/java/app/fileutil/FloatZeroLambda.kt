/*
 * Ignores both Int arguments and returns 0f; createFloatMatrix uses it to fill rows with zeros.
 */
package app.fileutil

internal val FloatZeroLambda: (Int, Int) -> Float = { _, _ -> 0f }
