package crypto

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.Channels

class StreamBuffer(outputLen: Int) {
    val buffer: ByteBuffer = ByteBuffer.allocateDirect(outputLen)
    lateinit var outputBuffer: ByteBuffer

    init {
        buffer.order(ByteOrder.nativeOrder())
    }

    fun readFrom(inputStream: InputStream) {
        val channel = Channels.newChannel(inputStream)
        // A stream may deliver its data in several chunks: read until the buffer is full or the
        // stream ends.
        while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
        }
        buffer.rewind() //reset position to the start
        outputBuffer = buffer.duplicate()
    }
}
