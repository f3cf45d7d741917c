/*
 * Streams an encrypted file to a local player as plain HTTP with byte-range support. An accept
 * thread hands each loopback connection to a four-thread pool. There serve reads one request line,
 * scans headers only for Range, resolves it through parseRange, and copies bytes from the shared
 * seekable reader in 64 KiB chunks. close stops accepting, drops open sockets and the pool, then
 * releases the reader.
 */
package com.dorrotra.desktop

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.SecretKey
import kotlin.concurrent.thread

/** Serves one decrypted media item only on this computer through a local HTTP range server. */
class OfflineVideoServer(
    file: File,
    key: SecretKey,
    extension: String,
) : Closeable {
    private val reader = ChunkedOfflineCipher.SeekableReader(file, key)
    private val server = ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))
    private val clients = ConcurrentHashMap.newKeySet<Socket>()
    private val workers = Executors.newFixedThreadPool(4) { runnable ->
        Thread(runnable, "fds-offline-video-client").apply { isDaemon = true }
    }
    private val token = UUID.randomUUID().toString().replace("-", "")
    /**
     * The extension is reduced to letters and digits, at most five; "m.p4" becomes "mp4", and ".."
     * becomes blank and falls back to mp4.
     */
    private val path = "/$token/video.${extension.filter { it.isLetterOrDigit() }.take(5).ifBlank { "mp4" }}"
    val url = "http://127.0.0.1:${server.localPort}$path"
    /**
     * This matches on the raw lowercased extension, so "MKV" maps correctly, but an extension with
     * stray characters gets octet-stream even though the path was sanitized.
     */
    private val contentType = when (extension.lowercase()) {
        "avi" -> "video/x-msvideo"
        "m4v" -> "video/mp4"
        "mkv" -> "video/x-matroska"
        "mov" -> "video/quicktime"
        "mp4" -> "video/mp4"
        "ts" -> "video/mp2t"
        "webm" -> "video/webm"
        else -> "application/octet-stream"
    }

    @Volatile
    private var closed = false

    /**
     * The thread starts during construction, so it must be declared after every field it or serve
     * reads; accept failures are swallowed, and the loop ends once close has set closed.
     */
    private val acceptThread = thread(name = "fds-offline-video", isDaemon = true) {
        while (!closed) {
            try {
                val socket = server.accept()
                clients.add(socket)
                workers.execute {
                    try { socket.use(::serve) } catch (_: Exception) {} finally { clients.remove(socket) }
                }
            } catch (_: SocketException) {
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Setting closed first lets the loops stop; closing the server unblocks accept, and closing
     * client sockets unblocks workers stuck in I/O.
     */
    override fun close() {
        if (closed) return
        closed = true
        server.close()
        clients.forEach { runCatching { it.close() } }
        workers.shutdownNow()
        reader.close()
        acceptThread.interrupt()
    }

    private fun serve(socket: Socket) {
        // A 15 second read timeout stops an idle client from holding one of the four workers.
        socket.soTimeout = 15_000
        val input = BufferedInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        val requestLine = readLine(input) ?: return
        val parts = requestLine.split(' ')
        // The path must match exactly, so a query string or any other path gets 404.
        if (parts.size < 3 || parts[1] != path || parts[0] !in listOf("GET", "HEAD")) {
            return writeHeaders(output, "404 Not Found", 0)
        }

        var rangeHeader: String? = null
        while (true) {
            val line = readLine(input) ?: return
            if (line.isEmpty()) break
            if (line.startsWith("Range:", ignoreCase = true)) {
                rangeHeader = line.substringAfter(':').trim()
            }
        }

        val length = reader.length
        // Null covers malformed, multi-range and out-of-bounds ranges; a missing Range header
        // yields the whole file.
        val range = parseRange(rangeHeader, length) ?: return writeHeaders(output, "416 Range Not Satisfiable", 0, "Content-Range: bytes */$length\r\n")
        if (length == 0L) return writeHeaders(output, "416 Range Not Satisfiable", 0, "Content-Range: bytes */$length\r\n")
        val status = if (rangeHeader == null) "200 OK" else "206 Partial Content"
        // The range is inclusive: bytes=100-199 sends 100 bytes with Content-Range: bytes
        // 100-199/length.
        val bytes = range.second - range.first + 1
        val extra = if (rangeHeader == null) "" else "Content-Range: bytes ${range.first}-${range.second}/$length\r\n"
        writeHeaders(output, status, bytes, extra)
        if (parts[0] == "HEAD") return

        val buffer = ByteArray(65_536)
        var position = range.first
        // Copying stops early if the server closes; a read of zero or less means the reader ended
        // before the advertised length, so the exception aborts the half-sent response.
        while (position <= range.second && !closed) {
            val wanted = minOf(buffer.size.toLong(), range.second - position + 1).toInt()
            val read = reader.readAt(position, buffer, 0, wanted)
            if (read <= 0) throw IOException("Offline video ended early.")
            output.write(buffer, 0, read)
            position += read
        }
        output.flush()
    }

    private fun writeHeaders(output: OutputStream, status: String, length: Long, extra: String = "") {
        output.write(
            (
                "HTTP/1.1 $status\r\n" +
                    "Content-Length: $length\r\n" +
                    "Content-Type: $contentType\r\n" +
                    "Accept-Ranges: bytes\r\n" +
                    "Cache-Control: no-store\r\n" +
                    "Connection: close\r\n" +
                    extra +
                    "\r\n"
                ).toByteArray(Charsets.US_ASCII),
        )
    }

    /**
     * Reads byte by byte up to LF and strips one trailing CR; returns null at end of stream and
     * throws for lines of 8192 bytes or more.
     */
    private fun readLine(input: BufferedInputStream): String? {
        val buffer = ByteArrayOutputStream()
        while (buffer.size() < 8192) {
            val next = input.read()
            if (next < 0) return null
            if (next == '\n'.code) return buffer.toString(Charsets.US_ASCII.name()).trimEnd('\r')
            buffer.write(next)
        }
        throw IOException("HTTP header is too long.")
    }

    /**
     * Accepts one range as start-end, start- or -suffix and clamps end to the last byte. With
     * length 1000, "bytes=-200" gives 800..999, "bytes=900-5000" gives 900..999, "bytes=1000-"
     * gives null, and any comma list is refused.
     */
    private fun parseRange(value: String?, length: Long): Pair<Long, Long>? {
        if (length <= 0) return null
        if (value == null) return 0L to length - 1
        if (!value.startsWith("bytes=", ignoreCase = true) || ',' in value) return null
        val requested = value.substringAfter('=').split('-', limit = 2)
        if (requested.size != 2) return null
        val start = if (requested[0].isEmpty()) {
            val suffix = requested[1].toLongOrNull()?.takeIf { it > 0 } ?: return null
            (length - suffix).coerceAtLeast(0)
        } else {
            requested[0].toLongOrNull() ?: return null
        }
        if (start !in 0 until length) return null
        val end = if (requested[0].isEmpty() || requested[1].isEmpty()) {
            length - 1
        } else {
            requested[1].toLongOrNull()?.coerceAtMost(length - 1) ?: return null
        }
        if (end < start) return null
        return start to end
    }
}
