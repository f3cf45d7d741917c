package com.dorrotra.desktop

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.BeforeClass
import stubs.ProviderServer

class DownloadsTest {
    companion object {
        private const val MiB = 1 shl 20
        private val folder = File("target/provider-downloads")
        private lateinit var provider: ProviderServer
        private lateinit var demo: Profile
        private lateinit var movies: Map<String, MediaEntry>

        @BeforeClass @JvmStatic
        fun start() {
            freshData()
            seedLicensed()
            // The sample catalogue plus three movies: two of many chunks, one whose body is a playlist.
            folder.deleteRecursively()
            File("stubs/sample").copyRecursively(folder)
            val json = JSONObject(File(folder, "catalogue.json").readText())
            val list = json.getJSONArray("movies")
            for (name in listOf("resume.mp4", "changed.mp4", "list.mp4")) {
                list.put(JSONObject(list.getJSONObject(0).toString()).put("id", "${900 + list.length()}").put("name", name).put("media", name))
                File(folder, name).writeBytes(Random(name.hashCode()).nextBytes(32 * MiB + 12_345))
            }
            File(folder, "list.mp4").writeText("#EXTM3U\n#EXTINF:-1,Night Chase\nhttp://127.0.0.1/movie/demo/demo/301.mp4\n")
            File(folder, "catalogue.json").writeText(json.toString())
            provider = ProviderServer(0, folder).start()
            demo = Profile("Demo", SourceType.XTREAM, provider.origin, "demo", "demo")
            movies = runBlocking { Catalog(demo).loadSection(MediaKind.MOVIE) }.associateBy { it.title }
        }

        @AfterClass @JvmStatic
        fun stop() = provider.stop()
    }

    /** A model on the demo playlist, behind the gate through the licence's offline grace. */
    private fun licensedModel() = newModel().apply {
        openProfile(demo)
        checkLicense()
        waitUntil { license is LicenseState.Allowed }
    }

    private fun get(url: String, range: String? = null) = (URI(url).toURL().openConnection() as HttpURLConnection).run {
        connectTimeout = 10_000
        readTimeout = 10_000
        range?.let { setRequestProperty("Range", it) }
        Triple(responseCode, getHeaderField("Content-Range"), inputStream.use { it.readAllBytes() })
    }

    private fun downloaded(model: AppModel, title: String): String {
        val entry = movies.getValue(title)
        model.download(entry)
        val id = Downloads.id(model.profile, entry)
        waitUntil { Downloads.get(id)?.state == DownloadState.COMPLETE }
        return id
    }

    @Test
    fun aDownloadEndsCompleteEncryptedAndDecryptsToTheSource() {
        val model = licensedModel()
        val id = downloaded(model, "Night Chase")
        val source = File(folder, "movie.mp4").readBytes()
        val record = Downloads.get(id)!!
        assertEquals(source.size.toLong(), record.bytes)
        assertEquals(1.0, record.progress)
        assertTrue(record.completed > 0)
        val saved = String(File(AppDirs.data, "downloads/$id.fds").readBytes(), Charsets.ISO_8859_1)
        assertFalse(String(source, 1000, 64, Charsets.ISO_8859_1) in saved, "The saved file holds plain bytes")
        assertContentEquals(source, Downloads.open(id).use { get(it.url).third })
    }

    @Test
    fun aFinishedDownloadPlaysFromTheLocalServerWithRanges() {
        val model = licensedModel()
        val id = downloaded(model, "Harbour Run")
        model.playDownload(Downloads.get(id)!!)
        val screen = model.screen as Screen.Player
        assertEquals(id, screen.downloadId)
        val source = File(folder, "movie.mp4").readBytes()
        val server = Downloads.open(screen.downloadId!!)
        val (code, range, body) = get(server.url, "bytes=1000-1999")
        assertEquals(206, code)
        assertEquals("bytes 1000-1999/${source.size}", range)
        assertContentEquals(source.copyOfRange(1000, 2000), body)
        OfflineServerDisposable(mutableStateOf(server)).dispose()
        assertFails { get(server.url) }
    }

    /**
     * Pauses [name] after its first chunk, writes new bytes into the provider's first chunk (the
     * file time kept, or moved when [touch]), resumes and returns the old bytes, the new ones and
     * what the download saved.
     */
    private fun pauseRewriteResume(name: String, touch: Boolean): Triple<ByteArray, ByteArray, ByteArray> {
        val model = licensedModel()
        val entry = movies.getValue(name)
        val id = Downloads.id(model.profile, entry)
        val file = File(folder, name)
        val old = file.readBytes()
        model.download(entry)
        val end = System.currentTimeMillis() + 15_000
        while ((Downloads.get(id)?.bytes ?: 0) < MiB) check(System.currentTimeMillis() < end) { "No chunk arrived" }
        Downloads.pause(id)
        waitUntil { Downloads.get(id)?.state == DownloadState.PAUSED && !Downloads.active(id) }
        assertTrue(Downloads.get(id)!!.bytes < old.size, "The pause came after the last chunk")
        val new = old.copyOf().also { it.fill(7, 0, 1000) }
        val stamp = file.lastModified()
        file.writeBytes(new)
        file.setLastModified(if (touch) stamp + 60_000 else stamp)
        Downloads.resume(id)
        waitUntil { Downloads.get(id)?.state == DownloadState.COMPLETE }
        return Triple(old, new, Downloads.open(id).use { get(it.url).third })
    }

    @Test
    fun aResumeWithAMatchingValidatorKeepsTheSavedChunks() {
        val (old, _, saved) = pauseRewriteResume("resume.mp4", touch = false)
        assertTrue(old.contentEquals(saved), "The saved first chunk was not kept")
    }

    @Test
    fun aChangedValidatorRefusesTheSavedChunksAndStartsOver() {
        val (_, new, saved) = pauseRewriteResume("changed.mp4", touch = true)
        assertTrue(new.contentEquals(saved), "The saved chunks of the old file were kept")
    }

    @Test
    fun aPlaylistOrTextBodyIsRefused() {
        val model = licensedModel()
        val playlist = movies.getValue("list.mp4")
        val text = playlist.copy(streamUrl = "${provider.origin}/get.php?username=demo&password=demo&type=m3u_plus")
        listOf(playlist, text).forEach(model::download)
        val ids = listOf(playlist, text).map { Downloads.id(model.profile, it) }
        waitUntil(20_000) { ids.none(Downloads::active) }
        assertEquals(listOf(DownloadState.FAILED, DownloadState.FAILED), ids.map { Downloads.get(it)!!.state })
        assertEquals("The server returned a playlist or error page instead of a video.", Downloads.get(ids[0])!!.message)
        assertEquals("The provider did not return a downloadable video file.", Downloads.get(ids[1])!!.message)
        assertFails { Downloads.open(ids[0]) }
    }

    @Test
    fun aDamagedChunkIsNotServed() {
        val id = downloaded(licensedModel(), "The Long Lunch")
        val file = File(AppDirs.data, "downloads/$id.fds")
        file.writeBytes(file.readBytes().also { it[100] = (it[100] + 1).toByte() })
        val body = Downloads.open(id).use { server -> runCatching { get(server.url).third }.getOrNull() }
        assertEquals(0, body?.size ?: 0)
    }
}
