/*
 * Implements UpdateApi over the JDK HttpClient. Both calls go through get, which sends a blocking
 * GET on Dispatchers.IO and throws for any status outside 2xx. The result is then either returned
 * as text or streamed into a file while progress is reported.
 */
package com.brarolia.pos.core.update

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The default [UpdateApi]: plain HTTP GETs with the JDK client. */
class HttpUpdateClient(
    private val client: HttpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build(),
) : UpdateApi {
    private fun <T> get(url: String, body: HttpResponse.BodyHandler<T>): HttpResponse<T> =
        client.send(HttpRequest.newBuilder(URI(url)).GET().build(), body).also {
            // On failure an InputStream body is closed before throwing, so the connection is
            // released. A String body is not AutoCloseable and is skipped.
            if (it.statusCode() !in 200..299) {
                (it.body() as? AutoCloseable)?.close()
                error("HTTP ${it.statusCode()}: $url")
            }
        }

    override suspend fun fetchLatestVersion(url: String): String = withContext(Dispatchers.IO) {
        get(url, HttpResponse.BodyHandlers.ofString()).body()
    }

    override suspend fun downloadApk(url: String, file: File, onProgress: (Float) -> Unit) = withContext(Dispatchers.IO) {
        val response = get(url, HttpResponse.BodyHandlers.ofInputStream())
        // Without a Content-Length the progress jumps from 0 to 1 at the end.
        val total = response.headers().firstValueAsLong("Content-Length").orElse(-1L)
        var done = 0L
        response.body().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    done += read
                    // Progress is the fraction of Content-Length read so far; for example, 65536
                    // of 131072 bytes gives 0.5.
                    if (total > 0) onProgress(done.toFloat() / total)
                }
            }
        }
        // Reported once more after the loop, so a completed download always ends at 1, even if the
        // loop already reached it.
        onProgress(1f)
    }
}
