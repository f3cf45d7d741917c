/*
 * Manages offline video downloads, each identified by a SHA-256 of the profile and stream URL.
 * Each download has a record encrypted with Windows DPAPI, plus an AES-encrypted part file that is
 * renamed to the video file once it is verified. Records live in a map guarded by one lock.
 * Changes go through update, which persists a record before storing it and then publishes a sorted
 * snapshot to Compose state on the Swing thread. Transfers run one after another on a single
 * worker thread, and a per-id token marks a download as active from resume until the worker's
 * finally block.
 */
package com.dorrotra.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.KeyGenerator
import javax.crypto.spec.SecretKeySpec
import javax.swing.SwingUtilities

object Downloads {
    private val folder = File(AppDirs.data, "downloads").apply { mkdirs() }
    private val gson = Gson()
    private val lock = Any()
    /**
     * Not thread-safe, so each read and write holds lock.
     */
    private val records = LinkedHashMap<String, SavedDownload>()
    private val transfers = ConcurrentHashMap<String, EncryptedTransfer>()
    /**
     * A key here means the download is queued or running; a value of true means a pause was
     * requested.
     */
    private val tokens = ConcurrentHashMap<String, AtomicBoolean>()
    /**
     * One thread, so queued downloads run in submission order, one at a time; the daemon flag
     * keeps it from holding the process open.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "fds-downloads").apply { isDaemon = true } }
    var items by mutableStateOf<List<SavedDownload>>(emptyList()); private set
    var notice by mutableStateOf<String?>(null); private set

    init {
        // Records left queued or downloading by a previous run come back paused.
        folder.listFiles { file -> file.name.matches(Regex("[a-f0-9]{64}\\.bin")) }?.forEach { file ->
            runCatching {
                // Decryption fails under another Windows account; runCatching turns that into the
                // notice rather than aborting startup.
                val plain = Crypt32Util.cryptUnprotectData(file.readBytes())
                val record = gson.fromJson(String(plain, Charsets.UTF_8), SavedDownload::class.java)
                // Rejects a record whose stored id differs from its file name.
                require(record.id == file.nameWithoutExtension)
                val normalized = if (record.state in listOf(DownloadState.QUEUED, DownloadState.DOWNLOADING)) {
                    record.copy(state = DownloadState.PAUSED, message = "Paused when the app closed. Resume to continue.")
                } else record
                records[normalized.id] = normalized
            }.onFailure { notice = "A saved download record could not be opened on this Windows account." }
        }
        items = records.values.sortedByDescending { it.created }
    }
    /**
     * A null profile hashes as "null|null", so every profile-less download shares one profile key.
     */
    fun profileKey(profile: Profile?) = sha256("${profile?.server}|${profile?.username}")
    /**
     * The same entry under two profiles gives two separate ids and files.
     */
    fun id(profile: Profile?, entry: MediaEntry) = sha256("${profileKey(profile)}|${entry.streamUrl}")
    private fun meta(id: String) = File(folder, "$id.bin")
    private fun part(id: String) = File(folder, "$id.part")
    private fun video(id: String) = File(folder, "$id.fds")
    private fun key(record: SavedDownload) = SecretKeySpec(Base64.getDecoder().decode(record.key), "AES")
    // Writes a temporary file first, then moves it over the record.
    private fun persist(record: SavedDownload) {
        val plain = Crypt32Util.cryptProtectData(gson.toJson(record).toByteArray(Charsets.UTF_8))
        val temporary = File(folder, "${record.id}.tmp")
        // Syncing before the move means a crash mid-write leaves the previous .bin intact rather
        // than a truncated record.
        temporary.outputStream().use { output -> output.write(plain); output.fd.sync() }
        Files.move(temporary.toPath(), meta(record.id).toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
    /**
     * Callers hold lock; the list is built on the calling thread so Compose receives a finished
     * list.
     */
    private fun publish() {
        val snapshot = records.values.sortedByDescending { it.created }
        SwingUtilities.invokeLater { items = snapshot }
    }
    /**
     * An unknown id is ignored. Persist runs before the map is changed, so if saving throws,
     * memory keeps the old record and the caller sees the exception.
     */
    private fun update(id: String, transform: (SavedDownload) -> SavedDownload) { synchronized(lock) {
        val current = records[id] ?: return
        val next = transform(current); persist(next); records[id] = next; publish()
    } }
    fun enqueue(profile: Profile?, entry: MediaEntry) {
        if (entry.kind !in listOf(MediaKind.MOVIE, MediaKind.SERIES) || entry.streamUrl.isBlank()) return
        val id = id(profile, entry)
        synchronized(lock) {
            // Completed and active downloads are left alone. An existing paused or failed record
            // keeps its key, so its part file stays decryptable.
            if (records[id]?.state == DownloadState.COMPLETE || tokens.containsKey(id)) return
            if (id !in records) {
                val secret = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
                val record = SavedDownload(id, profileKey(profile), profile?.name.orEmpty(), entry, Base64.getEncoder().encodeToString(secret.encoded))
                runCatching { persist(record) }.onFailure { notice = "Could not save the download. Check free storage."; return }
                records[id] = record
            }
        }
        // Called outside lock; resume's update takes the lock itself.
        resume(id)
    }
    fun resume(id: String) {
        val token = AtomicBoolean(false)
        // putIfAbsent makes a second resume of an active download return at once.
        if (tokens.putIfAbsent(id, token) != null) return
        try { update(id) { it.copy(state = DownloadState.QUEUED, message = "") } }
        catch (e: Exception) { tokens.remove(id); notice = "Could not save the download. Check free storage."; return }
        worker.execute {
            val transfer = EncryptedTransfer(token); transfers[id] = transfer
            try {
                // A pause requested before the worker reaches this task ends it without any
                // network call.
                if (token.get()) return@execute
                update(id) { it.copy(state = DownloadState.DOWNLOADING, message = "") }
                // Three attempts in all, waiting 1 s after the first failure and 2 s after the
                // second; the third failure is rethrown.
                for (attempt in 0 until 3) {
                    // Re-read each attempt so the total and validator saved by the earlier source
                    // callback are passed back in to continue the part file.
                    val record = synchronized(lock) { records[id] } ?: return@execute
                    try {
                        transfer.run(record.entry.streamUrl, part(id), key(record), DownloadSource(record.total, record.validator), { source -> update(id) { it.copy(total = source.total, validator = source.validator) } }) { done, total -> update(id) { it.copy(bytes = done, total = total, message = "") } }
                        break
                    } catch (error: IOException) {
                        // Only IOExceptions are retried; anything else goes straight to the catch
                        // below.
                        if (token.get() || attempt == 2) throw error
                        update(id) { it.copy(message = "Connection interrupted. Retrying…") }
                        Thread.sleep(1000L * (attempt + 1))
                    }
                }
                // A cancelled transfer that returns normally is turned into an error here, so it
                // ends as paused rather than being verified.
                if (token.get()) throw InterruptedIOException()
                val current = synchronized(lock) { records[id] } ?: return@execute
                // Decrypting the part file must give a length equal to the recorded total and
                // above zero; otherwise the check's message becomes the failure text.
                ChunkedOfflineCipher.SeekableReader(part(id), key(current)).use {
                    check(it.length == current.total && it.length > 0) { "The saved download is incomplete." }
                }
                // The video file therefore exists only for downloads that passed the length check.
                Files.move(part(id).toPath(), video(id).toPath(), StandardCopyOption.REPLACE_EXISTING)
                update(id) { it.copy(state = DownloadState.COMPLETE, bytes = it.total, completed = System.currentTimeMillis(), message = "") }
            } catch (error: Exception) {
                // The token decides the outcome: set means PAUSED with a resume hint, unset means
                // FAILED with a filtered error message.
                val ended: (SavedDownload) -> SavedDownload = { it.copy(state = if (token.get()) DownloadState.PAUSED else DownloadState.FAILED, message = if (token.get()) "Paused. Resume when ready." else safeError(error)) }
                // A record that cannot be saved still ends in memory, so the list shows no stuck download.
                runCatching { update(id, ended) }.onFailure { synchronized(lock) { records[id]?.let { records[id] = ended(it) } }; notice = "Could not save the download. Check free storage." }
            } finally {
                transfers.remove(id); tokens.remove(id)
                // Covers records left QUEUED, for example when a pause made the task return before
                // downloading.
                if (token.get()) runCatching { update(id) { if (it.state == DownloadState.QUEUED || it.state == DownloadState.DOWNLOADING) it.copy(state = DownloadState.PAUSED) else it } }
                // Republishes so an in-memory-only change from the failure path above also reaches
                // the UI.
                synchronized(lock) { publish() }
            }
        }
    }
    // Messages that carry a URL are replaced so stream addresses are not shown.
    private fun safeError(error: Exception) = when (error) {
        is SocketTimeoutException -> "Connection timed out. Retry to resume."
        else -> if ((error.message ?: "").contains("http", ignoreCase = true) && (error.message ?: "").contains("://")) "Could not download this video. Check your connection and retry." else if (error is IOException || error is IllegalArgumentException || error is IllegalStateException) error.message ?: "Download failed. Please retry." else "Could not save the video. Check your connection and free storage."
    }
    /**
     * Has no effect on an id with no active download.
     */
    fun pause(id: String) { tokens[id]?.set(true); transfers[id]?.cancel() }
    fun active(id: String) = tokens.containsKey(id)
    fun delete(id: String) {
        // An active download is only asked to pause; the user must delete it again once it stops.
        if (active(id)) { pause(id); notice = "Download is pausing. Delete it once paused."; return }
        // The record leaves the map only after all three files are deleted without error.
        synchronized(lock) { runCatching { Files.deleteIfExists(video(id).toPath()); Files.deleteIfExists(part(id).toPath()); Files.deleteIfExists(meta(id).toPath()); records.remove(id); publish() }.onFailure { notice = "Could not delete this download. Close its player and try again." } }
    }
    fun clearNotice() { notice = null }
    fun get(id: String) = synchronized(lock) { records[id] }
    fun open(id: String): OfflineVideoServer {
        val record = get(id)?.takeIf { it.state == DownloadState.COMPLETE } ?: error("Download is not complete.")
        // The entry's container is used first; otherwise the extension after the last dot of the
        // URL path is used, so "/v/456.ts" gives "ts", while no dot or an unparsable URL gives
        // "mp4".
        val extension = record.entry.container.takeIf { it.isNotBlank() } ?: runCatching { URI(record.entry.streamUrl).path.substringAfterLast('.', "mp4") }.getOrDefault("mp4")
        return OfflineVideoServer(video(id), key(record), extension)
    }
    /**
     * pause does not remove tokens, so iterating the live key view while pausing is fine.
     */
    fun pauseAll() = tokens.keys.forEach(::pause)
}
