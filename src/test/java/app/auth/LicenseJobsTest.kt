package app.auth

import ai.jalbevan.passiosdk.core.authentication.AuthenticationService
import ai.jalbevan.passiosdk.core.authentication.AuthenticationService.AuthenticationError
import app.network.HttpDownloadTask
import app.network.NetworkExecutor
import app.network.ResultCallback
import app.reporting.Feature
import app.reporting.ReportingService
import app.storage.LicenseStore
import app.storage.ReportTimestampStore
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import testutil.Fixtures

@RunWith(RobolectricTestRunner::class)
class LicenseJobsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun `the key lookup refuses a licence-shaped input`() {
        System.loadLibrary("platform")
        val errors = mutableListOf<AuthenticationError>()
        AuthenticationService(app).apply {
            developerKey = "k".repeat(44)
            authenticationListener = object : AuthenticationService.AuthenticationListener {
                override fun onLicenseValid(licenseConfig: LicenseConfig) = throw AssertionError("accepted")
                override fun onLicenseError(error: AuthenticationError, errorMessage: String) {
                    errors.add(error)
                }
            }
            // The encrypted input holds the licence JSON wrapped in an array rather than a key
            // lookup. onLicenseValid throws if it is accepted, and the assert below needs exactly
            // one DECODING_ERROR.
            validateLicense(Fixtures.encrypt("[${Fixtures.licenseJson()}]".toByteArray()))
        }
        assertEquals(listOf(AuthenticationError.DECODING_ERROR), errors)
    }

    @Test
    fun `the licence json parses its parts and refuses a missing one`() {
        val license = Fixtures.license()
        // KEY1 and KEY2 come back from the credentials' primary and secondary keys, in that order.
        assertEquals(Fixtures.KEY1 to Fixtures.KEY2, license.credentials.primaryKey to license.credentials.secondaryKey)
        assertEquals("2099-12-31" to 7, license.until to license.daysToCheckLicense)
        assertTrue(license.projects.platform!!.enabled)
        // A licence without a platform project parses, with projects.platform null.
        assertNull(LicenseConfig(Fixtures.licenseJson(platform = null)).projects.platform)
        val noTrial = JSONObject(Fixtures.licenseJson()).apply { remove("trialMode") }.toString()
        // trialMode is required: dropping it makes the constructor throw. A platform project given
        // as an empty object throws too.
        assertThrows(JSONException::class.java) { LicenseConfig(noTrial) }
        assertThrows(JSONException::class.java) { LicenseConfig(Fixtures.licenseJson(platform = "{}")) }
    }

    @Test
    fun `a stored licence is found only under its key`() {
        LicenseStore(app).saveLicense("key-a", "ABCD")
        assertEquals("ABCD", LicenseStore(app).loadLicense("key-a")!!.first)
        // The same store finds nothing under another key, so licences are kept apart by developer
        // key.
        assertNull(LicenseStore(app).loadLicense("key-b"))
    }

    /**
     * Turns NetworkExecutor's callback into a blocking Result. An error reaches this code only as
     * a message string, so the failure's Exception carries just that text. get throws
     * TimeoutException if neither callback comes within 10 s.
     */
    private fun download(url: String): Result<ByteArray> {
        val answer = CompletableFuture<Result<ByteArray>>()
        NetworkExecutor.instance.execute(HttpDownloadTask(url, "agent/1"), object : ResultCallback<ByteArray> {
            override fun onSuccess(result: ByteArray) { answer.complete(Result.success(result)) }
            override fun onError(msg: String) { answer.complete(Result.failure(Exception(msg))) }
        })
        return answer.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun `downloads answer the body, the status or the failure`() {
        val agents = mutableListOf<String>()
        // The handler records each request's User-Agent. Only /license answers 200 with a 3-byte
        // body. Any other path gets 404 with a length of -1, which HttpServer takes to mean no
        // body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                agents.add(exchange.requestHeaders.getFirst("User-Agent"))
                val ok = exchange.requestURI.path == "/license"
                exchange.sendResponseHeaders(if (ok) 200 else 404, if (ok) 3 else -1)
                if (ok) exchange.responseBody.write(byteArrayOf(1, 2, 3))
                exchange.close()
            }
            start()
        }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            assertArrayEquals(byteArrayOf(1, 2, 3), download("$base/license").getOrThrow())
            // Only one agent is recorded, from the /license request; the 404 request is asserted
            // only through its error message.
            assertEquals(listOf("agent/1"), agents)
            // HttpDownloadTask's CodedException message includes the status, so the failure text
            // contains 404.
            assertTrue(download("$base/missing").exceptionOrNull()!!.message!!.contains("404"))
        } finally {
            server.stop(0)
        }
        // Binds a free port and closes it at once, leaving a port with no listener, so the
        // connection fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertTrue(download("http://127.0.0.1:$closedPort/license").isFailure)
    }

    @Test
    fun `a token fetch answers the body, or the error status that the server gave`() {
        val keyFile = File(Files.createTempDirectory("tls").toFile(), "server.p12")
        val password = "secret".toCharArray()
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", keyFile.path,
            "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { keyFile.inputStream().use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS").apply {
            // The one keystore serves as both key and trust material, so this context trusts the
            // server's own certificate.
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
        }
        val reply = """{"access_token":"t","expires_in":60}"""
        // Read by the handler on every request, so setting it to 500 later changes the next
        // response without restarting the server.
        var status = 200
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                exchange.sendResponseHeaders(status, if (status == 200) reply.length.toLong() else -1)
                if (status == 200) exchange.responseBody.write(reply.toByteArray())
                exchange.close()
            }
            start()
        }
        val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        // Swaps the process-wide default factory so default HTTPS connections trust the test
        // certificate. The finally block restores the saved factory for the other tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        try {
            val url = "https://127.0.0.1:${server.address.port}/oauth/token"
            // A 200 reply's body is returned unchanged as text.
            assertEquals(reply, LicenseTokenFetcher(url).execute())
            status = 500
            // A 500 reply makes the fetcher throw an IOException that carries the status in its
            // message.
            assertEquals("HTTP error code: 500", assertThrows(IOException::class.java) { LicenseTokenFetcher(url).execute() }.message)
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
            server.stop(0)
        }
    }

    @Test
    fun `reports go out once a day per feature and only with sdk info`() {
        val info = JSONObject().put("key", "k")
        // Marks CAMERA as reported just now, so its report falls inside the one-day window.
        ReportTimestampStore(app).setLastReported(Feature.CAMERA.key, System.currentTimeMillis())
        val reporter = ReportingService(app)
        // Null SDK info returns before any check, so ACTIVATION sends nothing.
        reporter.report(null, Feature.ACTIVATION)
        reporter.report(info, Feature.CAMERA)
        reporter.report(info, Feature.DETECT_IN_IMAGE)
        // No report server is reachable here: a report that went out ends in a logged failure.
        fun attempted() = ShadowLog.getLogsForTag(ReportingService::class.java.simpleName).map { it.msg.split(":")[0] }
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 s for the first logged failure. Then it waits another 200 ms so any other
        // report that went out is also logged before the list is compared. The failure may come
        // from the token or from the POST; either way the task throws and onError logs it.
        // Logger.warn writes even outside debug mode, so ShadowLog sees it. Each message is cut at
        // the first ":", leaving "Could not report" and the feature key.
        while (attempted().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        Thread.sleep(200)
        assertEquals(listOf("Could not report detectInImage"), attempted())
    }
}
