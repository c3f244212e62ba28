/*
 * Copies a source file's bytes into a destination file given at call time and reports success as a
 * Boolean. copyFileToFolder uses that result to decide whether to rename the temporary copy or
 * delete it.
 */
package app.fileutil

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

internal class FileCopyAction(val source: File) : Function1<File, Boolean> {

    override fun invoke(tempFile: File): Boolean {
        val EXTRA = 48
        var inStream: BufferedInputStream? = null
        var outStream: OutputStream? = null
        try {
            inStream = BufferedInputStream(FileInputStream(source))
            // Passing false opens the destination in overwrite mode, so any earlier content of the
            // temp file is replaced.
            val bstream = BufferedOutputStream(FileOutputStream(tempFile, false))
            outStream = bstream

            val buf = ByteArray(4000 + EXTRA)
            var len = inStream.read(buf)
            // read returns -1 at end of stream, which ends the loop; each chunk holds up to 4048
            // bytes.
            while (len > 0) {
                bstream.write(buf, 0, len)
                len = inStream.read(buf)
            }
            inStream.close()
            bstream.close()

            return true
        } catch (e: IOException) {
            e.printStackTrace()
            // Each close is wrapped so that an error during cleanup cannot escape, and the method
            // still returns false.
            runCatching { inStream?.close() }
            runCatching { outStream?.close() }

            return false
        }
    }
}
