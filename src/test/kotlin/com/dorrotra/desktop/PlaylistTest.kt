package com.dorrotra.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.mutableStateOf
import com.dorrotra.desktop.MediaKind.*
import com.dorrotra.desktop.SourceType.*
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.test.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import stubs.ProviderServer

/** The playlist jobs through AppModel and the screens' click objects. */
class PlaylistTest {
    companion object { init { freshData(); seedLicensed() } }

    private val server = ProviderServer(0).start()
    private val o = server.origin
    private val demo = Profile("Demo", XTREAM, o, "demo", "demo")
    private val unreachable = "Could not reach your provider. Check the server URL and your internet connection."

    @AfterTest fun stop() = server.stop()

    private fun model() = newModel().also { m -> m.checkLicense(); waitUntil { m.license is LicenseState.Allowed } }

    private fun AppModel.load(kind: MediaKind): List<MediaEntry> {
        openSection(kind); waitUntil { section(kind) !is LoadState.Loading }
        return (section(kind) as LoadState.Ready).items
    }

    @Test
    fun loginSavesXtreamM3uAndLinksAndShowsTheModelsMessages() {
        val m = model()
        fun connect(p: Profile): String? { m.connect(p); waitUntil { !m.busy }; return m.message }
        assertEquals("Invalid username or password.", connect(demo.copy(password = "nope")))
        assertEquals(unreachable, connect(demo.copy(server = "http://127.0.0.1:1")))
        assertEquals("This URL did not return an M3U playlist.", connect(Profile("Page", M3U, "$o/")))
        assertTrue(connect(Profile("Old", M3U, "$o/get.php?username=expired&password=expired"))!!.startsWith("Your IPTV subscription has expired"))
        assertTrue(m.profiles.isEmpty())
        assertNull(connect(demo.copy(server = " $o/ ")))
        assertEquals(listOf(Screen.Home, demo), listOf(m.screen, m.profile))
        assertNull(connect(Profile("Link", M3U, "$o/get.php?username=demo&password=demo&type=m3u_plus")))
        // The link was checked through the Xtream API, whose account it now shows.
        assertEquals(2, m.catalog!!.account!!.maxConnections)
        assertNull(connect(Profile("List", M3U, "$o/playlist.m3u")))
        assertEquals(listOf("Demo", "Link", "List"), Library.profiles().map { it.name })
        assertEquals("List", Library.active()!!.name)
    }

    @Test
    fun profilesOpenOfflineFirstRefreshInTheBackgroundAndAreDeleted() {
        val gone = Profile("Gone", XTREAM, "http://127.0.0.1:1", "demo", "demo")
        val cached = listOf(MediaEntry("9", "Cached", "u", MOVIE))
        Library.profiles().forEach { Library.deleteProfile(it) }
        for (p in listOf(demo, gone)) {
            Library.saveProfile(p)
            CatalogCache.write(p, MOVIE, cached)
            cacheFile(p, MOVIE).setLastModified(System.currentTimeMillis() - 13 * 3_600_000)
        }
        val m = model()
        assertEquals(listOf(demo, gone), m.profiles)
        m.openProfile(gone)
        assertEquals(listOf(Screen.Home, gone), listOf(m.screen, Library.active()))
        // Offline: the cached rows show and the failed refresh stays quiet.
        waitUntil { m.section(MOVIE) == LoadState.Ready(cached) }
        Thread.sleep(500)
        assertEquals(listOf(LoadState.Ready(cached), null), listOf(m.section(MOVIE), m.message))
        m.openProfile(demo)
        waitUntil { (m.section(MOVIE) as? LoadState.Ready)?.items?.size == 3 }
        waitUntil { CatalogCache.isFresh(demo, MOVIE) && CatalogCache.read(demo, MOVIE)!!.size == 3 }
        m.switchPlaylist()
        assertEquals(Screen.Profiles, m.screen)
        m.deleteProfile(gone)
        assertEquals(listOf(demo), m.profiles)
        m.deleteProfile(demo)
        assertEquals(Screen.Login, m.screen)
    }

    @Test
    fun sectionsLoadAreCachedSurviveARestartRefreshFailEmptyAndCancel() {
        val m = model().apply { openProfile(demo) }
        m.openSection(MOVIE)
        assertEquals(LoadState.Loading, m.section(MOVIE))
        waitUntil { m.screen == Screen.Browse(MOVIE) }
        assertEquals(3, (m.section(MOVIE) as LoadState.Ready).items.size)
        waitUntil { CatalogCache.read(demo, MOVIE)?.size == 3 }
        val restarted = newModel().apply { openProfile(demo) }
        waitUntil { restarted.section(MOVIE) is LoadState.Ready }
        restarted.refresh()
        assertEquals(listOf(LoadState.Idle, null), listOf(restarted.section(MOVIE), CatalogCache.read(demo, MOVIE)))

        m.openProfile(demo.copy(server = "http://127.0.0.1:1"))
        m.openSection(LIVE)
        waitUntil { m.section(LIVE) is LoadState.Error && m.message != null }
        assertEquals(unreachable, m.message)

        val empty = serve { if ("action" in it) "[]" else """{"user_info":{"auth":1}}""" }
        m.openProfile(demo.copy(server = empty.origin))
        assertEquals(emptyList(), m.load(SERIES))
        // The message follows the section's state, set just before it.
        waitUntil { m.message != null }
        assertEquals("Series: your playlist has no items in this section.", m.message)

        // A provider that never answers: the load is cancelled, and its late failure stays silent.
        val hole = ServerSocket(0)
        val held = mutableListOf<Socket>()
        thread(isDaemon = true) { runCatching { while (true) held += hole.accept() } }
        m.openProfile(demo.copy(server = "http://127.0.0.1:${hole.localPort}"))
        m.openSection(RADIO)
        waitUntil { held.isNotEmpty() }
        m.cancelSection()
        assertEquals(LoadState.Idle, m.section(RADIO))
        hole.close(); held.forEach { it.close() }
        Thread.sleep(1500)
        assertEquals(listOf(LoadState.Idle, null), listOf(m.section(RADIO), m.message))
    }

    @Test
    fun overlappingLoadsCancelTheLatestAndALoadThatOutlivesItsPlaylistOnlyFillsItsCache() {
        // Movies answer after 500 ms, series after a minute.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            createContext("/") { ex ->
                val u = ex.requestURI.toString()
                Thread.sleep(if (u.endsWith("get_series")) 60_000L else if (u.endsWith("get_vod_streams")) 500L else 0L)
                val body = (if ("action" in u) "[{\"stream_id\":1,\"name\":\"Slow\"}]" else "{\"user_info\":{\"auth\":1}}").toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val slowList = demo.copy(name = "Slow", server = slow.origin)
            val m = model().apply { openProfile(slowList) }
            m.openSection(MOVIE); m.openSection(SERIES)
            waitUntil { m.section(MOVIE) is LoadState.Ready }
            m.cancelSection()
            assertEquals(LoadState.Idle, m.section(SERIES))
            m.refresh()
            m.openSection(MOVIE)
            m.openProfile(demo.copy(name = "Quiet", server = "http://127.0.0.1:1"))
            waitUntil { CatalogCache.read(slowList, MOVIE)?.map { it.title } == listOf("Slow") }
            assertEquals(LoadState.Idle, m.section(MOVIE))
        } finally {
            slow.stop(0)
        }
    }

    @Test
    fun homeRailsAndContinueWatchingResume() {
        val m = model().apply { openProfile(demo) }
        m.load(MOVIE)
        assertEquals(listOf("303", "301", "302"), m.popular(MOVIE, 20).map { it.id })
        assertEquals(listOf("302", "303", "301"), m.recentlyAdded(MOVIE).map { it.id })
        val show = m.load(SERIES).single()
        val ep = runBlocking { m.catalog!!.seriesInfo(show) }.seasons[1].episodes[0]
        val movie = m.popular(MOVIE)[0]
        Library.saveProgress(demo, ep, 60_000, 600_000)
        Library.saveProgress(demo, movie, 90_000, 600_000)
        val cont = m.continueWatching()
        assertEquals(listOf(movie.streamUrl, ep.streamUrl), cont.map { it.first.streamUrl })
        m.screen = Screen.Home
        HomeResumeAction(m, cont[1].first).invoke()
        assertEquals(Screen.Series(show, Screen.Home), m.screen)
        m.screen = Screen.Home
        HomeResumeAction(m, cont[0].first).invoke()
        assertEquals(Screen.Player(cont[0].first, listOf(cont[0].first), Screen.Home, 90_000), m.screen)
        m.screen = Screen.Home
        PosterRailAction(show, m, listOf(show)).invoke()
        assertEquals(Screen.Series(show, Screen.Home), m.screen)
    }

    @Test
    fun browseFiltersFavouritesPerPlaylistAndRemembersItsPlace() {
        val m = model().apply { openProfile(demo) }
        val movies = m.load(MOVIE)
        m.toggleFavorite(movies[0])
        assertEquals(setOf("MOVIE:301"), m.favorites)
        m.openProfile(Profile("List", M3U, "$o/playlist.m3u"))
        assertEquals(emptySet(), m.favorites)
        m.openProfile(demo)
        assertEquals(setOf("MOVIE:301"), m.favorites)

        val category = mutableStateOf("__all")
        BrowseCategoryClick("Action", CoroutineScope(Dispatchers.Unconfined), category, LazyGridState()).invoke()
        assertEquals("Action", category.value)
        BrowseDisposeEffect(m, MOVIE, LazyGridState(4, 12), LazyListState(2, 5), category, mutableStateOf("run"), mutableStateOf("ac")).dispose()
        assertEquals(BrowseMemory("Action", "run", "ac", 4, 12, 2, 5), m.browseMemory[MOVIE])

        m.screen = Screen.Browse(MOVIE)
        SeriesOrPlayClick(MOVIE, m, movies[1], movies).invoke()
        assertEquals(Screen.Player(movies[1], movies, Screen.Browse(MOVIE)), m.screen)
        val live = m.load(LIVE)
        m.screen = Screen.Browse(LIVE)
        PlayEntryClick(m, live[2], live).invoke()
        assertEquals(Screen.Player(live[2], live, Screen.Browse(LIVE)), m.screen)
        val show = m.load(SERIES).single()
        SeriesOrPlayClick(SERIES, m, show, listOf(show)).invoke()
        assertEquals(Screen.Series(show, Screen.Browse(SERIES)), m.screen)
    }

    @Test
    fun seriesEpisodesComeBySeasonAndPlayWithTheirSeasonAsQueue() {
        val m = model().apply { openProfile(demo) }
        val show = m.load(SERIES).single()
        val info = runBlocking { m.catalog!!.seriesInfo(show) }
        assertEquals(listOf(1 to listOf("Arrival", "The Mill"), 2 to listOf("Flood", "Harvest")),
            info.seasons.map { s -> s.number to s.episodes.map { it.title } })
        val season = info.seasons[1].episodes
        m.screen = Screen.Series(show)
        PlayEpisodeAction(m, season[1], season).invoke()
        assertEquals(Screen.Player(season[1], season, Screen.Series(show)), m.screen)
    }
}
