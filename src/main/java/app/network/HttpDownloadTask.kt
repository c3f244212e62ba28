package app.network

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable

/**
 * GET of url whose body bytes are the result. metadata (the agent id) goes as the User-Agent
 * header; a status other than 200 throws a CodedException carrying it.
 */
class HttpDownloadTask(private val url: String, private val metadata: String) : Callable<ByteArray> {

    override fun call(): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.readTimeout = 3_000
            connection.connectTimeout = 3_000
            connection.setRequestProperty("User-Agent", metadata)
            val code = connection.responseCode
            if (code != 200) throw CodedException("HTTP error code: $code", code)
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}
