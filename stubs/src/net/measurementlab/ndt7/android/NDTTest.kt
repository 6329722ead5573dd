/*
 * Stand-in for the ndt7 Android client (net.measurementlab.ndt7.android), which no registry here
 * serves. It measures for real: a download test fetches the speed-test URL (Branded.speedTestUrl)
 * and reports the bytes received and the time taken.
 */
package net.measurementlab.ndt7.android

import java.io.IOException
import kotlin.concurrent.thread
import net.measurementlab.ndt7.android.models.ClientResponse
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.vhx.util.Branded

abstract class NDTTest(private val httpClient: OkHttpClient? = null) : DataPublisher {

    enum class TestType { DOWNLOAD }

    /** Runs the test on a background thread; the result arrives through [onFinished]. */
    fun startTest(testType: TestType) {
        val client = httpClient ?: OkHttpClient()
        // Unlike the ndt7 client, which measures over WebSocket against M-Lab servers, this stub
        // times one plain HTTP download.
        val url = Branded.speedTestUrl
        thread(name = "ndt7-$testType") {
            val response = try {
                download(client, url)
            } catch (e: Exception) {
                onFinished(null, e, testType)
                return@thread
            }
            onFinished(response, null, testType)
        }
    }

    private fun download(client: OkHttpClient, url: String): ClientResponse {
        val startNanos = System.nanoTime()
        var numBytes = 0L
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Speed test download failed: HTTP ${response.code}")
            val source = response.body?.source() ?: throw IOException("Speed test download had no body")
            val buffer = okio.Buffer()
            while (true) {
                val read = source.read(buffer, 64 * 1024L)
                if (read == -1L) break
                numBytes += read
                buffer.clear()
            }
        }
        val elapsedMicros = (System.nanoTime() - startNanos) / 1000
        return ClientResponse(numBytes = numBytes, elapsedTime = elapsedMicros)
    }
}
