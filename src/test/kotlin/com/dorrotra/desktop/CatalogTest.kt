/*
 * Tests catalog loading, parsing, caching and ordering against small in-process HTTP servers.
 * serve starts a server on a free local port whose single handler routes on the request path and
 * query. origin gives the base URL to put into profiles. cacheFile reaches CatalogCache's private
 * file method to age or corrupt a cache file. The data directory is reset once, when the class
 * loads, so tests in this class share one directory.
 */
package com.dorrotra.desktop

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import com.dorrotra.desktop.MediaKind.*
import com.dorrotra.desktop.SourceType.*

/** Answers each request (path and query) with [page]'s text. */
internal fun serve(page: (String) -> String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // A context on "/" catches every path, so page alone decides the answer.
    createContext("/") { ex ->
        val body = page(ex.requestURI.toString()).toByteArray()
        // The exact length is sent, so the body is written without chunking.
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
    start()
}

internal val HttpServer.origin get() = "http://127.0.0.1:${address.port}"

/**
 * Reflection reaches CatalogCache's private file method, giving the path the cache uses for a
 * profile and kind.
 */
internal fun cacheFile(p: Profile, kind: MediaKind) = CatalogCache.javaClass
    .getDeclaredMethod("file", Profile::class.java, MediaKind::class.java).apply { isAccessible = true }.invoke(CatalogCache, p, kind) as File

class CatalogTest {
    /**
     * A companion init runs once per class, not before each test.
     */
    companion object { init { freshData() } }

    /**
     * Each load builds a new Catalog for the profile.
     */
    private fun load(p: Profile, kind: MediaKind) = runBlocking { Catalog(p).loadSection(kind) }

    @Test
    fun m3uEntriesAreParsedAndClassifiedByKeyword() {
        // URLs containing "empty" get only the header. The main list starts with a byte-order mark
        // and ends with a bare rtmp line that has no #EXTINF.
        val o = serve {
            if ("empty" in it) "#EXTM3U\n" else "\uFEFF#EXTM3U\n#EXTINF:-1 tvg-logo=\"http://i/l.png\" group-title=\"News\",City News\nhttp://h/live/1.ts\n" +
            "#EXTINF:-1 group-title=\"Cinema\",Film Series S01E01\nhttp://h/a.mp4\n#EXTINF:-1 group-title=\"Films\",Night\nhttp://h/b\n" +
            "#EXTINF:-1,Jazz\n#EXTGRP:Music\nhttp://h/jazz.mp3\nrtmp://h/x\n"
        }.origin
        val p = Profile("m", M3U, "$o/list.m3u")
        // Entries are numbered by position across the whole list. The trailing rtmp link is the
        // fifth, so its id is 4. With no #EXTINF it gets the title "Channel 5" and the category
        // "All".
        assertEquals(listOf("0|City News|News|http://i/l.png", "4|Channel 5|All|"),
            load(p, LIVE).map { "${it.id}|${it.title}|${it.category}|${it.imageUrl}" })
        // "series" outranks "film"/"cinema"; the group's keyword is enough ("Films").
        assertEquals(listOf("1"), load(p, SERIES).map { it.id })
        assertEquals(listOf("2"), load(p, MOVIE).map { it.id })
        // #EXTGRP supplies the category when the #EXTINF line has none.
        assertEquals(listOf("3|Music|http://h/jazz.mp3"), load(p, RADIO).map { "${it.id}|${it.category}|${it.streamUrl}" })
        // A list with no links fails with this message rather than returning empty sections.
        assertEquals("The playlist contains no playable links.",
            runCatching { load(Profile("e", M3U, "$o/empty.m3u"), LIVE) }.exceptionOrNull()?.message)
    }

    @Test
    fun xtreamStreamsSplitLiveFromRadioAndFillDefaults() {
        // Routes are checked in order, so the specific actions win over the generic "action="
        // branch. get_vod_categories falls through to "oops", which is not JSON. The film
        // therefore gets Uncategorized while still loading.
        val o = serve { u -> when {
            "get_live_categories" in u -> """[{"category_id":"1","category_name":"News"},{"category_id":"3","category_name":"Radio FM"}]"""
            "get_live_streams" in u -> """[{"stream_id":1,"name":"A","category_id":"1","stream_icon":"/img/a.png"},
                {"stream_id":2,"name":"","category_id":"3"},{"stream_id":3,"name":"C","category_id":"1","container_extension":"aac"},
                {"name":"no id"},5,{"stream_id":4,"stream_type":"radio_streams","category_id":"9"}]"""
            "get_vod_streams" in u -> """[{"stream_id":7,"name":"M","added":"","last_modified":"5","cover_big":"//x/c.png","rating":7}]"""
            "get_series_info" in u -> """{"episodes":{"x":[{"id":"z"}],"2":[{"id":"b","episode_num":2,"title":"B"},{"id":"a","episode_num":1}],"1":[{"title":"no id"}]}}"""
            "action=" in u -> "oops"
            else -> """{"user_info":{"auth":1,"status":"Active"}}"""
        } }.origin
        val p = Profile("x", XTREAM, o, "u", "p")
        // Only stream 1 stays live: the relative icon path is joined to the origin and the
        // container defaults to ts. The entry with no id and the bare number 5 are dropped. For
        // the film, a "//" cover gains https, the extension defaults to mp4, and the empty added
        // value falls back to last_modified.
        assertEquals(listOf("$o/live/u/p/1.ts|$o/img/a.png|News"), load(p, LIVE).map { "${it.streamUrl}|${it.imageUrl}|${it.category}" })
        // Radio by category name, audio extension or stream type; a missing name and category get defaults.
        assertEquals(listOf("2|Untitled|Radio FM|ts", "3|C|News|aac", "4|Untitled|Uncategorized|ts"),
            load(p, RADIO).map { "${it.id}|${it.title}|${it.category}|${it.streamUrl.substringAfterLast('.')}" })
        // A failed category request is not fatal.
        assertEquals(listOf("$o/movie/u/p/7.mp4|https://x/c.png|7|5|Uncategorized"),
            load(p, MOVIE).map { "${it.streamUrl}|${it.imageUrl}|${it.rating}|${it.added}|${it.category}" })
        // Season "1" holds only an episode without an id, so it is absent. The non-numeric key "x"
        // becomes season 0.
        val info = runBlocking { Catalog(p).seriesInfo(MediaEntry("9", "Show", "", SERIES, imageUrl = "$o/s.png")) }
        assertEquals(listOf(2, 0), info.seasons.map { it.number })
        // Episodes are sorted by episode_num. The untitled one becomes "Episode 1", and each
        // carries the show's id 9.
        assertEquals(listOf("Episode 1|$o/series/u/p/a.mp4|9", "B|$o/series/u/p/b.mp4|9"),
            info.seasons[0].episodes.map { "${it.title}|${it.streamUrl}|${it.seriesId}" })
    }

    @Test
    fun getPhpLinksBecomeXtreamProfiles() {
        fun x(url: String) = Catalog.xtreamFromM3u(Profile("n", M3U, url))
        // The base keeps the port and the "/sub" path, and the query is decoded: "a+b" becomes "a
        // b" and "p%26q" becomes "p&q".
        assertEquals(Profile("n", XTREAM, "http://h:8/sub", "a b", "p&q"),
            x("http://h:8/sub/get.php?username=a+b&password=p%26q&type=m3u_plus"))
        // A get.php link without a password is not converted, and neither is any other path
        // carrying the same parameters.
        assertNull(x("http://h/get.php?username=a"))
        assertNull(x("http://h/playlist.m3u?username=a&password=b"))
    }

    @Test
    fun authenticationAcceptsRejectsAndReportsTheSubscription() {
        // auth "0" as a string rejects; a reply with no auth field but a status is accepted; auth
        // true with status Banned is accepted but reported as disabled.
        val o = serve { u -> when {
            "username=zero" in u -> """{"user_info":{"auth":"0","status":"Active"}}"""
            "username=status" in u -> """{"user_info":{"status":"Active","exp_date":null}}"""
            else -> """{"user_info":{"auth":true,"status":"Banned","max_connections":3}}"""
        } }.origin
        // Returns the verify error message, or null, paired with the account the catalog recorded.
        fun verify(user: String) = Catalog(Profile("a", XTREAM, o, user, "p"))
            .let { c -> runCatching { runBlocking { c.verify() } }.exceptionOrNull()?.message to c.account }
        assertEquals("The provider rejected these credentials." to null, verify("zero"))
        // Absent account fields become 0.
        assertEquals(null to AccountInfo("Active", 0, 0, 0), verify("status"))
        assertEquals("This IPTV account has been disabled by your provider. Please contact your IPTV provider." to
            AccountInfo("Banned", 0, 0, 3), verify("banned"))
        // Expiry: 0 never, the very second counts, and it outranks Banned.
        assertNull(subscriptionProblem("Active", "0", 100))
        // Expiry 101 is still in the future at time 100.
        assertNull(subscriptionProblem("Active", "101", 100))
        assertTrue(subscriptionProblem("Banned", "100", 100)!!.contains("expired"))
        assertTrue(subscriptionProblem("expired", "", 100)!!.startsWith("Your IPTV subscription has expired. "))
        assertTrue(subscriptionProblem("disabled", "x", 100)!!.contains("disabled"))
    }

    @Test
    fun cacheRoundTripsAndAgesOut() {
        // The 500-character plot is cut to 400 when written, as the read-back shows.
        val p = Profile("c", XTREAM, "http://h", "u")
        val e = MediaEntry("1", "T", "http://h/1.mp4", MOVIE, "5", "Action", "http://h/i.png", "x".repeat(500), "7", "mp4", added = 9)
        assertTrue(CatalogCache.write(p, MOVIE, listOf(e)).getOrThrow())
        assertEquals(listOf(e.copy(plot = "x".repeat(400))), CatalogCache.read(p, MOVIE))
        // Only the movie section was written, so it is the only non-null cached catalog.
        assertEquals(listOf(MOVIE), readCachedCatalogs(p).filterValues { it != null }.keys.toList())
        assertTrue(CatalogCache.isFresh(p, MOVIE))
        // A file last modified 13 hours ago is no longer fresh.
        val f = cacheFile(p, MOVIE).apply { setLastModified(System.currentTimeMillis() - 13 * 3_600_000) }
        assertFalse(CatalogCache.isFresh(p, MOVIE))
        // Unreadable bytes give null rather than an exception.
        f.writeBytes(byteArrayOf(1, 2, 3))
        assertNull(CatalogCache.read(p, MOVIE))
        CatalogCache.clear(p)
        assertFalse(f.exists())
    }

    @Test
    fun popularAndRecentlyAddedOrdering() {
        val m = newModel()
        fun e(id: String, rating: String = "", image: String = "i", added: Long = 0) = MediaEntry(id, id, "", MOVIE, imageUrl = image, rating = rating, added = added)
        // "N/A" is not a number and d has no image, so neither ranks as popular.
        m.sections[MOVIE] = LoadState.Ready(listOf(e("a", "6", added = 3), e("b", "7.5", added = 1), e("c", "N/A"),
            e("d", "9", image = ""), e("e", "7.5", added = 2)))
        // Ratings sort high to low, and the 7.5 tie goes to e, added later (2 against 1).
        assertEquals(listOf("e", "b", "a"), m.popular(MOVIE).map { it.id })
        // Sorted by added, high first: a(3), e(2), b(1).
        assertEquals(listOf("a", "e", "b"), m.recentlyAdded(MOVIE, 3).map { it.id })
        m.sections[LIVE] = LoadState.Ready(listOf(e("a"), e("b"), e("c"), e("d")))
        // With no ratings, popular keeps the section's order.
        assertEquals(listOf("a", "b", "c", "d"), m.popular(LIVE).map { it.id })
        // With every added value 0, the newest are the last entries, taken in reverse.
        assertEquals(listOf("d", "c"), m.recentlyAdded(LIVE, 2).map { it.id })
    }

    @Test
    fun libraryKeepsFavouritesAndProgressPerPlaylist() {
        val a = Profile("a", XTREAM, "http://h", "u")
        // A second toggle of the same key removes it.
        Library.toggleFavorite(a, "MOVIE:1"); Library.toggleFavorite(a, "LIVE:2"); Library.toggleFavorite(a, "LIVE:2")
        assertEquals(setOf("MOVIE:1"), Library.favorites(a))
        fun e(n: Int, kind: MediaKind = MOVIE) = MediaEntry("$n", "t$n", "http://h/$n", kind)
        Library.saveProgress(a, e(1), 60_000, 600_000)
        Library.saveProgress(a, e(2), 61_000, 0)
        Library.saveProgress(a, e(1), 70_000, 600_000)
        Library.saveProgress(a, e(3, LIVE), 60_000, 0)
        Library.saveProgress(a, e(4), 29_999, 600_000)
        // e(2)'s zero duration is kept. The live entry and the save at 29.999 s are not. e(1) was
        // saved again, so it leads: the newest save comes first.
        assertEquals(listOf("http://h/1", "http://h/2"), Library.progress(a).map { it.optString("url") })
        assertEquals(70_000, Library.savedPosition(a, "http://h/1"))
        // Nearing the end counts as finished and drops the entry.
        Library.saveProgress(a, e(1), 510_001, 600_000)
        // 510,001 of 600,000 ms is 85%, which the library treats as finished.
        assertEquals(0, Library.savedPosition(a, "http://h/1"))
        // Fifty-one more saves overflow the list. It keeps 40, with the latest save, 60, first.
        for (n in 10..60) Library.saveProgress(a, e(n), 60_000, 0)
        assertEquals(40 to "http://h/60", Library.progress(a).let { it.size to it[0].optString("url") })
    }
}
