/*
 * Fetches images by URL, decodes them with Skia and keeps the results in a shared in-memory cache.
 * load checks the cache first, then a set of failed URLs, and only then downloads on the IO
 * dispatcher. At most six downloads run at once.
 */
package com.dorrotra.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object ImageCache {
    private val gate = Semaphore(6)
    /**
     * The access-order flag makes every lookup move its entry to the end, so when the size passes
     * 300 the least recently used image is evicted; reads are synchronized because of this.
     */
    private val cache = object : LinkedHashMap<String, ImageBitmap>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?): Boolean = size > 300
    }
    /**
     * Once a URL is in this set, load returns null for it without retrying.
     */
    private val failed = HashSet<String>()

    // Images wider than this are downscaled once at decode time.
    private const val MAX_WIDTH = 520

    private fun decode(bytes: ByteArray): ImageBitmap {
        val image = org.jetbrains.skia.Image.makeFromEncoded(bytes)
        if (image.width <= MAX_WIDTH) return image.toComposeImageBitmap()
        // Long math keeps the aspect ratio without overflow; for example, 1040×800 becomes
        // 520×400.
        val height = (image.height.toLong() * MAX_WIDTH / image.width).toInt().coerceAtLeast(1)
        val small = org.jetbrains.skia.Bitmap()
        small.allocPixels(org.jetbrains.skia.ImageInfo.makeN32Premul(MAX_WIDTH, height))
        val pixmap = small.peekPixels()!!
        image.scalePixels(pixmap, org.jetbrains.skia.FilterMipmap(org.jetbrains.skia.FilterMode.LINEAR, org.jetbrains.skia.MipmapMode.LINEAR), false)
        image.close()
        small.setImmutable()
        return small.asComposeImageBitmap()
    }

    /** Synchronous lookup in the in-memory cache. */
    fun cached(url: String): ImageBitmap? = synchronized(cache) { cache[url] }

    suspend fun load(url: String): ImageBitmap? {
        if (url.isBlank()) return null
        cached(url)?.let { return it }
        synchronized(failed) { if (url in failed) return null }
        return gate.withPermit {
            withContext(Dispatchers.IO) {
                // Any exception from the network read or the decode adds the URL to failed and
                // returns null.
                runCatching {
                    val bytes = Net.open(url, timeout = Duration.ofSeconds(20)).use { it.readNBytes(6 * 1024 * 1024) }
                    decode(bytes)
                }.onSuccess {
                    synchronized(cache) { cache[url] = it }
                }.onFailure {
                    synchronized(failed) { failed.add(url) }
                }.getOrNull()
            }
        }
    }
}
