/*
 * Fetches remote resources over one shared HttpClient that follows every redirect. open returns a
 * streaming body only for 2xx responses and fails otherwise. text builds on open, trying the same
 * URL once per user-agent string in list order, and returns the first body that downloads and
 * decodes as UTF-8.
 */
package com.dorrotra.desktop

import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

object Net {
    val client: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.ALWAYS)
        .connectTimeout(Duration.ofSeconds(20))
        .build()

    private val agents = listOf(
        "IPTVSmartersPlayer",
        "VLC/3.0.21 LibVLC/3.0.21",
        "Dalvik/2.1.0 (Linux; U; Android 13)",
    )

    /**
     * Only surrounding whitespace is trimmed and spaces become %20; other characters that URI
     * rejects still throw URISyntaxException.
     */
    fun uri(url: String): URI = URI(url.trim().replace(" ", "%20"))

    /** FDS_CONTROL_URL, when set, takes the place of the control server's origin. */
    fun control(url: String): String =
        System.getenv("FDS_CONTROL_URL")?.let { url.replace("https://license.vendor.example", it.trimEnd('/')) } ?: url

    fun open(url: String, agent: String = agents.first(), timeout: Duration = Duration.ofMinutes(10)): InputStream {
        val request = HttpRequest.newBuilder(uri(url))
            .header("User-Agent", agent)
            .header("Accept", "*/*")
            .timeout(timeout)
            .GET()
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // A non-2xx body is closed before failing so the connection is released; on success the
        // caller owns the returned stream and must close it.
        if (response.statusCode() !in 200..299) {
            response.body().close()
            error("Server error ${response.statusCode()}")
        }
        return response.body()
    }

    fun text(url: String): String {
        var last: Throwable? = null
        for (agent in agents) {
            val result = runCatching {
                open(url, agent, Duration.ofSeconds(45)).use { it.readBytes().toString(Charsets.UTF_8) }
            }
            if (result.isSuccess) return result.getOrThrow()
            last = result.exceptionOrNull()
        }
        // Rethrows the failure from the last agent tried; the fallback exception applies only when
        // no agent was tried.
        throw last ?: IllegalStateException("The provider could not be reached.")
    }
}
