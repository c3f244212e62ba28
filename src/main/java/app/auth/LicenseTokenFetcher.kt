/*
 * Fetches a token by sending a client-credentials JSON body in a POST to the given URL and
 * returning the response text. The call blocks the caller's thread, with 3-second connect and read
 * timeouts. A non-HTTPS URL makes the cast yield null, so execute throws IOException, as it does
 * for any status other than 200, other 2xx codes included.
 */
package app.auth

import app.network.NetworkTask
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class LicenseTokenFetcher(private val urlString: String) : NetworkTask {

    private val clientId = "YOUR_CLIENT_ID"
    private val clientSecret = "YOUR_CLIENT_SECRET"
    private val audience = "sdk"

    override fun execute(): String? {
        val toRead = URL(urlString)
        var connection: HttpsURLConnection? = null
        try {
            connection = toRead.openConnection() as? HttpsURLConnection
            return connection?.run {
                readTimeout = 3_000 // milliseconds
                connectTimeout = 3_000 // milliseconds
                requestMethod = "POST"
                doOutput = true
                doInput = true
                setRequestProperty("Content-Type", "application/json")
                val postJson = JSONObject().apply {
                    put("client_id", clientId)
                    put("client_secret", clientSecret)
                    put("audience", audience)
                    put("grant_type", "client_credentials")
                }
                // Closing the writer also closes the connection's output stream, ending the
                // request body before the response is read.
                OutputStreamWriter(outputStream).buffered().run {
                    write(postJson.toString())
                    flush()
                    close()
                }
                connect()
                // Reading responseCode waits for the status line; on a non-200 status the body is
                // never read.
                if (responseCode != 200) throw IOException("HTTP error code: $responseCode")
                // Lines are joined with their breaks dropped: a body of three lines, {, "a":1 and
                // }, comes back as {"a":1}.
                return@run BufferedReader(InputStreamReader(inputStream)).use { br ->
                    StringBuilder().run {
                        var line: String?
                        while (true) {
                            line = br.readLine()
                            if (line == null) break
                            append(line)
                        }
                        return@run toString()
                    }
                }
            } ?: throw IOException("Could not open http connection")
        } finally {
            // Runs on success and failure alike, releasing the connection either way. After an error
            // status there is no input stream, and that must not hide the error.
            runCatching { connection?.inputStream?.close() }
            connection?.disconnect()
        }
    }
}
