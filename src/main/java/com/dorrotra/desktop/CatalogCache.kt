/*
 * Caches media lists on disk with one file per profile and kind. write stores each entry as a
 * positional JSON array, gzips the whole array, protects it with DPAPI and swaps it in through a
 * temp file. read reverses those steps and rebuilds entries from the same positions. isFresh only
 * checks file age, so callers decide whether to read or refetch.
 */
package com.dorrotra.desktop

import com.sun.jna.platform.win32.Crypt32Util
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray

/**
 * Local disk cache of the media lists, per profile and kind.
 * The payload is GZIP-compressed and DPAPI-encrypted.
 */
object CatalogCache {
    private val dir = File(AppDirs.data, "catalogue").apply { mkdirs() }
    /**
     * 12 hours, which is 43,200,000 ms, measured against the file's last-modified time.
     */
    private val FRESH_MS = TimeUnit.HOURS.toMillis(12)

    private fun file(p: Profile, kind: MediaKind): File {
        // Only the first 20 characters of the hash are kept in the file name.
        val key = sha256("${p.server}|${p.username}|${p.type}").take(20)
        return File(dir, "$key-${kind.name.lowercase()}.bin")
    }

    /** True if a non-expired cache exists for this profile+kind. */
    fun isFresh(p: Profile, kind: MediaKind): Boolean {
        val f = file(p, kind)
        return f.exists() && System.currentTimeMillis() - f.lastModified() < FRESH_MS
    }

    /**
     * Any failure, such as decryption under another account, corrupt gzip or a short array, gives
     * null, the same result as a missing file.
     */
    fun read(p: Profile, kind: MediaKind): List<MediaEntry>? = runCatching {
        val f = file(p, kind)
        if (!f.exists()) return null
        val gz = Crypt32Util.cryptUnprotectData(f.readBytes())
        val json = GZIPInputStream(ByteArrayInputStream(gz)).use { it.readBytes().toString(Charsets.UTF_8) }
        val arr = JSONArray(json)
        (0 until arr.length()).map { i ->
            val a = arr.getJSONArray(i)
            MediaEntry(
                id = a.getString(0), title = a.getString(1), streamUrl = a.getString(2),
                kind = kind, categoryId = a.getString(3), category = a.getString(4),
                imageUrl = a.getString(5), plot = a.getString(6), rating = a.getString(7),
                container = a.getString(8), added = a.getLong(9),
            )
        }
    }.getOrNull()

    fun write(p: Profile, kind: MediaKind, items: List<MediaEntry>): Result<Boolean> = runCatching {
        val arr = JSONArray()
        // The position order here must match the indices read uses, and plot is cut to 400
        // characters.
        for (e in items) arr.put(JSONArray(listOf(
            e.id, e.title, e.streamUrl, e.categoryId, e.category,
            e.imageUrl, e.plot.take(400), e.rating, e.container, e.added,
        )))
        val gz = ByteArrayOutputStream().apply {
            GZIPOutputStream(this).use { it.write(arr.toString().toByteArray(Charsets.UTF_8)) }
        }.toByteArray()
        val target = file(p, kind)
        val tmp = File(dir, target.name + ".tmp")
        tmp.writeBytes(Crypt32Util.cryptProtectData(gz))
        // Deleting the target first lets renameTo succeed when it already exists, and the Result
        // carries renameTo's outcome.
        target.delete()
        tmp.renameTo(target)
    }

    fun clear(p: Profile) = MediaKind.entries.forEach { file(p, it).delete() }
}
