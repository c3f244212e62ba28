/*
 * Sends a feature-use event to the report URL at most once a day per feature. The event is the SDK
 * info plus the feature key. report checks the per-feature timestamp in ReportTimestampStore, then
 * hands a ReportTask to the shared NetworkExecutor. The task gets a bearer token through
 * TokenService and POSTs the JSON. The timestamp is saved only in the success callback, so a
 * failed send is logged with the feature key and the next report call sends again.
 */
package app.reporting

import android.content.Context
import app.auth.TokenService
import app.fileutil.Logger
import app.network.NetworkExecutor
import app.network.NetworkTask
import app.network.ResultCallback
import app.storage.ReportTimestampStore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Reports the use of a feature at most once a day. A failed report is only logged, and the next
 * call tries again.
 */
class ReportingService(context: Context) {

    private val timestampStore = ReportTimestampStore(context)

    fun report(sdkInfo: JSONObject?, feature: Feature) {
        if (sdkInfo == null) return
        val now = System.currentTimeMillis()
        // Within one day of the feature's last successful report the call does nothing. For
        // example, a report at 10:00 blocks a call at 09:59 the next day, because 23 h 59 min is
        // less than 24 h, but it lets one through at 10:00.
        if (now - timestampStore.getLastReported(feature.key) < TimeUnit.DAYS.toMillis(1)) return
        // Copies sdkInfo through its text form, so adding the feature key leaves the caller's
        // object unchanged.
        val event = JSONObject(sdkInfo.toString()).put("feature", feature.key)
        // The callbacks run on the executor's thread. The task throws on any failure, and
        // NetworkExecutor turns the exception into onError with its message.
        NetworkExecutor.instance.execute(ReportTask(event.toString()), object : ResultCallback<String?> {
            override fun onSuccess(result: String?) {
                // Stores now, taken before the request was queued, not the time the reply arrived.
                timestampStore.setLastReported(feature.key, now)
            }

            override fun onError(msg: String) {
                Logger.warn(TAG, "Could not report ${feature.key}: $msg")
            }
        })
    }

    /** POSTs the event as JSON with the bearer token. */
    private class ReportTask(private val body: String) : NetworkTask {
        override fun execute(): String? {
            // getToken may block on a token fetch, which is why this runs on the executor. A
            // missing holder instance or a null token ends the task with an IOException, which is
            // logged as a failed report.
            val token = TokenService.TokenServiceHolder.instance?.getToken()
                ?: throw IOException("No token")
            val connection = URL(REPORT_URL).openConnection() as HttpURLConnection
            try {
                connection.readTimeout = 3_000
                connection.connectTimeout = 3_000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $token")
                // The whole JSON body is written before responseCode is read, because reading
                // responseCode sends the request.
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Any status but 200 throws, so onError runs and the timestamp stays unset.
                if (connection.responseCode != 200) throw IOException("HTTP error code: ${connection.responseCode}")
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        }
    }

    companion object {
        private val TAG = ReportingService::class.java.simpleName
        const val REPORT_URL = "https://events.example/sdk/report"
    }
}
