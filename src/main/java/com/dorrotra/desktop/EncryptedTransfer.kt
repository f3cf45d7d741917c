/*
 * Downloads one video over HTTP or HTTPS into a file written through
 * ChunkedOfflineCipher.ResumeWriter, continuing from the bytes already written. run checks the URL
 * and calls open, which follows redirects by hand. It then checks the status, content type,
 * length, resume range and validator before streaming chunks of up to 1 MiB to the writer. The
 * shared AtomicBoolean and the volatile connection field let cancel stop the work from another
 * thread: checkActive is polled between steps, and disconnecting breaks a blocked read. If the
 * server ignores the range, the file is deleted and the loop starts again from byte zero.
 */
package com.dorrotra.desktop

import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.SecretKey

internal class EncryptedTransfer(private val cancelled: AtomicBoolean) {
    /**
     * Volatile because cancel may run on another thread and must see the connection that is
     * currently open.
     */
    @Volatile
    private var connection: HttpURLConnection? = null

    /**
     * Sets the flag so the next checkActive throws, and disconnects any open connection so a
     * blocked connect or read fails at once.
     */
    fun cancel() {
        cancelled.set(true)
        connection?.disconnect()
    }

    /**
     * Polled before and after each blocking step; the InterruptedIOException it throws carries the
     * paused message.
     */
    private fun checkActive() {
        if (cancelled.get()) throw InterruptedIOException("Download paused.")
    }

    // Follows redirects manually so every hop is validated before it is opened.
    private fun open(initial: URI, offset: Long, validator: String): HttpURLConnection {
        var target = initial
        val visited = HashSet<URI>()
        // At most nine connections are opened, so eight redirects can be followed; the visited set
        // reports a cycle before that limit is reached.
        repeat(9) {
            checkActive()
            if (!visited.add(target)) throw IOException("Provider redirect loop. Please retry later.")
            // Every hop, not just the first URL, must be http or https, have a host and carry no
            // user info; require throws IllegalArgumentException.
            require(target.scheme.lowercase() in listOf("http", "https") && target.host != null && target.userInfo == null) {
                "Provider returned an unsupported download redirect."
            }
            val c = target.toURL().openConnection() as HttpURLConnection
            // Stored before the request is sent so that cancel can disconnect a hop that is still
            // connecting.
            connection = c
            c.apply {
                instanceFollowRedirects = false
                connectTimeout = 20_000
                readTimeout = 30_000
                setRequestProperty("User-Agent", "IPTVSmartersPlayer")
                // Asks for no compression, so the Content-Length and the Range offsets count the
                // same bytes that are read.
                setRequestProperty("Accept-Encoding", "identity")
                // When resuming, If-Range asks the server for only the remaining bytes while its
                // validator still matches; otherwise the server sends the full body, which run
                // treats as a restart.
                if (offset > 0L) {
                    setRequestProperty("Range", "bytes=$offset-")
                    setRequestProperty("If-Range", validator)
                }
            }
            try {
                // Reading responseCode sends the request and blocks until the status arrives.
                val status = c.responseCode
                checkActive()
                if (status !in listOf(
                        HttpURLConnection.HTTP_MOVED_PERM,
                        HttpURLConnection.HTTP_MOVED_TEMP,
                        HttpURLConnection.HTTP_SEE_OTHER,
                        307,
                        308
                    )
                ) {
                    // Any status that is not a redirect is returned still open; run decides
                    // whether it is acceptable.
                    return c
                }
                val location = c.getHeaderField("Location")?.takeIf { it.isNotBlank() }
                    ?: throw IOException("Provider redirect has no destination.")
                // A relative Location is resolved against the current hop, with spaces encoded so
                // URI parsing accepts it.
                target = target.resolve(location.replace(" ", "%20"))
            } catch (error: Exception) {
                // Releases the hop on any failure, including cancellation, before the error is
                // rethrown.
                c.disconnect()
                throw error
            }
            // Each redirect hop is closed before the next one is opened.
            c.disconnect()
        }
        throw IOException("Too many provider redirects. Please retry later.")
    }

    /**
     * Calls onSource once the response headers pass their checks, before any bytes are written,
     * and calls onProgress after every chunk with the bytes written so far and the total.
     */
    fun run(url: String, file: File, key: SecretKey,
            saved: DownloadSource,
            onSource: (DownloadSource) -> Unit,
            onProgress: (Long, Long) -> Unit) {
        checkActive()
        val uri = URI(url.replace(" ", "%20"))
        require(uri.scheme in listOf("http", "https")) { "Only HTTP/HTTPS videos can be downloaded." }
        // Playlist URLs are rejected by path extension before any network call is made.
        if (uri.path.endsWith(".m3u8", true) || uri.path.endsWith(".mpd", true)) {
            throw IOException("This provider offers a streaming playlist, not a downloadable video file.")
        }
        // A partial file with no saved validator cannot be resumed safely, so it is deleted and
        // the download starts at zero.
        if (saved.validator.isBlank() && file.exists()) file.delete()
        var source = saved

        // Loops only when the server answers a resume request with a full body or 416; every other
        // path returns or throws.
        while (true) {
            checkActive()
            var restart = false
            ChunkedOfflineCipher.ResumeWriter(file, key).use { out ->
                val downloaded = out.length
                // The file already holds the whole video: it is finished and reported as 100%
                // without any network request.
                if (source.total > 0L && downloaded == source.total && source.validator.isNotBlank()) {
                    out.finish()
                    onProgress(downloaded, downloaded)
                    return
                }
                val c = open(uri, downloaded, source.validator)
                try {
                    val code = c.responseCode
                    checkActive()
                    // The server ignored or rejected the range, so the saved part must be discarded.
                    if (downloaded > 0 && code in listOf(HttpURLConnection.HTTP_OK, 416)) {
                        restart = true
                        return@use
                    }
                    // A resume must return 206 and a fresh download must return 200.
                    if (code != if (downloaded > 0) HttpURLConnection.HTTP_PARTIAL else HttpURLConnection.HTTP_OK) {
                        throw IOException("Provider returned HTTP $code. Please retry later.")
                    }
                    val type = c.contentType.orEmpty().lowercase()
                    if ("text/" in type || "json" in type || "mpegurl" in type || "dash+xml" in type) {
                        throw IOException("The provider did not return a downloadable video file.")
                    }
                    val remaining = c.contentLengthLong
                    if (remaining <= 0L) {
                        throw IOException("The provider did not supply a video size; download cannot be verified safely.")
                    }
                    // addExact throws if the sum overflows a Long. For example, 4000000 bytes
                    // written plus 6000000 remaining gives a total of 10000000, so the header must
                    // read bytes 4000000-9999999/10000000.
                    val total = Math.addExact(downloaded, remaining)
                    if (downloaded > 0L) {
                        val range = Regex("""bytes (\d+)-(\d+)/(\d+)""").matchEntire(c.getHeaderField("Content-Range").orEmpty())
                            ?: throw IOException("Provider returned an invalid resume range.")
                        val (start, end, wholeTotal) = range.destructured
                        if (start.toLong() != downloaded || end.toLong() != total - 1 || wholeTotal.toLong() != total || source.total != total) {
                            throw IOException("The video changed on the server. Remove this download and try again.")
                        }
                    }
                    // Weak ETags are skipped; Last-Modified is used instead, or an empty string if
                    // neither header is present.
                    val validator = c.getHeaderField("ETag")?.takeUnless { it.startsWith("W/") }
                        ?: c.getHeaderField("Last-Modified").orEmpty()
                    if (downloaded > 0L && validator.isNotBlank() && validator != source.validator) {
                        throw IOException("The video changed on the server. Remove this download and try again.")
                    }
                    source = DownloadSource(total, validator)
                    onSource(source)
                    // Requires the remaining bytes plus 1% plus 32 MiB. For 1000000000 remaining
                    // bytes that is 1043554432 bytes free.
                    if (file.parentFile.usableSpace < remaining + remaining / 100 + 32L * 1024 * 1024) {
                        throw IOException("Not enough free storage for this video.")
                    }

                    c.inputStream.use { input ->
                        val buffer = ByteArray(1024 * 1024)
                        // limit is the smaller of 1 MiB and what is still missing. With 300000
                        // bytes left, limit is 300000, so the stream is never read past the total.
                        while (out.length < total) {
                            checkActive()
                            val limit = minOf(buffer.size.toLong(), total - out.length).toInt()
                            var count = 0
                            // Fills the buffer up to limit before appending, so each call to
                            // append receives a whole chunk.
                            while (count < limit) {
                                checkActive()
                                val read = input.read(buffer, count, limit - count)
                                if (read < 0) throw IOException("Connection ended early. Retry to resume this download.")
                                count += read
                            }
                            // Only the first chunk of a fresh file is sniffed: up to 256 leading
                            // bytes are checked for playlist, HTML/XML or JSON text.
                            if (out.length == 0L) {
                                val prefix = String(buffer, 0, minOf(count, 256), Charsets.US_ASCII)
                                    .trimStart().lowercase()
                                if (prefix.startsWith("#extm3u") || prefix.startsWith("<") || prefix.startsWith("{")) {
                                    throw IOException("The server returned a playlist or error page instead of a video.")
                                }
                            }
                            checkActive()
                            out.append(buffer, count)
                            onProgress(out.length, total)
                        }
                        checkActive()
                        // Called only after exactly total bytes have been appended.
                        out.finish()
                    }
                } finally {
                    c.disconnect()
                    // Cleared so that a later cancel does not touch a connection that is already
                    // closed.
                    connection = null
                }
            }
            if (!restart) return
            if (!file.delete()) throw IOException("Could not restart the saved download.")
            // The validator is reset, so the next pass deletes nothing else and requests the whole
            // file from byte zero.
            source = DownloadSource()
        }
    }
}
