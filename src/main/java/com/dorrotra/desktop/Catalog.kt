/*
 * Loads a media catalog for a Profile, either from an Xtream-style player_api.php endpoint or from
 * a plain M3U playlist, and turns it into MediaEntry lists per MediaKind. A get.php M3U link that
 * carries a username and password is moved onto the Xtream path through xtreamFromM3u, so the
 * xtream field decides which path every public call takes. On the Xtream path each loadSection
 * call authenticates again, fetches a category map, then reads the stream list incrementally with
 * a JsonReader. seriesInfo later expands a series entry into seasons and episodes. On the M3U path
 * the playlist is downloaded once and grouped into m3uCache, which later calls reuse.
 */
package com.dorrotra.desktop

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Catalog(val profile: Profile) {
    /**
     * Null when the profile is M3U and its URL is not a get.php link with both credentials; the
     * public methods branch on this.
     */
    private val xtream =
        if (profile.type == SourceType.XTREAM) profile else xtreamFromM3u(profile)
    /**
     * Filled only on the M3U path, by the first loadSection call, with one list for each kind that
     * classify produced.
     */
    private val m3uCache = HashMap<MediaKind, List<MediaEntry>>()

    /**
     * Set by authenticate once the credentials are accepted; stays null for plain M3U sources.
     */
    var account: AccountInfo? = null
        private set

    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")

    private fun api(p: Profile, action: String = "") =
        p.server.trimEnd('/') + "/player_api.php?username=" + enc(p.username) + "&password=" +
                enc(p.password) + if (action.isBlank()) "" else "&action=" + action

    suspend fun verify() = withContext(Dispatchers.IO) {
        val x = xtream
        if (x != null) authenticate(x)
        else {
            // Plain M3U source: only check that the response looks like a playlist.
            val head = Net.open(profile.server).use {
                // Reads a single chunk of at most 16 KiB; read returns -1 at end of stream, and
                // coerceAtLeast stops that from becoming a negative length.
                val b = ByteArray(16 * 1024); val n = it.read(b); String(b, 0, n.coerceAtLeast(0))
            }
            require(head.contains("#EXT", true)) { "This URL did not return an M3U playlist." }
        }
    }

    private fun authenticate(p: Profile) {
        // A response without user_info leaves ui null, which then fails the acceptance check
        // below.
        val ui = JSONObject(Net.text(api(p))).optJSONObject("user_info")
        val auth = ui?.optString("auth").orEmpty().trim()
        // Accepts auth given as "true" or 1, or an Active status unless auth is exactly "0"; e.g.
        // an empty auth with status "Active" passes.
        val accepted = auth.equals("true", true) || auth.toIntOrNull() == 1 ||
                (ui?.optString("status").equals("Active", true) && auth != "0")
        require(accepted) {
            ui?.optString("message").orEmpty().ifBlank { "The provider rejected these credentials." }
        }
        // ui cannot be null here, because a null ui gives an empty auth and a null status, which
        // require rejects; a non-numeric exp_date is stored as 0.
        account = AccountInfo(
            ui!!.optString("status", "Active"), ui.optString("exp_date").toLongOrNull() ?: 0L,
            ui.optInt("active_cons", 0), ui.optInt("max_connections", 0)
        )
        // account is assigned before this check, so it still holds the status when a message from
        // subscriptionProblem is thrown as an IllegalStateException.
        subscriptionProblem(ui.optString("status"), ui.optString("exp_date"))?.let { error(it) }
    }

    suspend fun loadSection(kind: MediaKind, onProgress: (Int) -> Unit = {}) =
        withContext(Dispatchers.IO) {
            val x = xtream
            if (x == null) {
                // An empty cache means nothing has been loaded yet; a kind missing from a loaded
                // cache yields an empty list.
                if (m3uCache.isEmpty()) {
                    loadM3u(onProgress).groupBy { it.kind }.forEach { (k, v) -> m3uCache[k] = v }
                }
                return@withContext m3uCache[kind].orEmpty()
            }
            // Authentication runs again on every section load, which also refreshes account.
            authenticate(x)
            val categoryAction = when (kind) {
                // Radio has no action of its own; it shares the live list and is split out by the
                // radio test in streamXtream.
                MediaKind.LIVE, MediaKind.RADIO -> "get_live_categories"
                MediaKind.MOVIE -> "get_vod_categories"
                MediaKind.SERIES -> "get_series_categories"
            }
            // A failed category request is tolerated; entries then show Uncategorized as their
            // category name.
            val categories = runCatching { parseCategories(Net.text(api(x, categoryAction))) }
                .getOrDefault(emptyMap())
            streamXtream(x, kind, categories, onProgress)
        }

    private fun parseCategories(json: String): Map<String, String> {
        // A body that is not an array, such as an error object, yields an empty map; a repeated
        // category_id keeps its last name.
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return emptyMap()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { it.optString("category_id") to it.optString("category_name") }
        }.toMap()
    }

    private suspend fun streamXtream(
        p: Profile,
        kind: MediaKind,
        categories: Map<String, String>,
        onProgress: (Int) -> Unit
    ): List<MediaEntry> = withContext(Dispatchers.IO) {
        val result = ArrayList<MediaEntry>(4096)
        val base = p.server.trimEnd('/')
        val action = when (kind) {
            MediaKind.LIVE, MediaKind.RADIO -> "get_live_streams"
            MediaKind.MOVIE -> "get_vod_streams"
            MediaKind.SERIES -> "get_series"
        }
        // The stream list can be very large, so it is read incrementally.
        Net.open(api(p, action)).use { input ->
            JsonReader(input.reader(Charsets.UTF_8).buffered(64 * 1024)).use { r ->
                if (r.peek() != JsonToken.BEGIN_ARRAY) return@use
                // Reached only when the body is an array; otherwise the use block returned early
                // and the result stays empty.
                r.beginArray()
                while (r.hasNext()) {
                    // Lets cancellation of the calling coroutine stop a long parse between
                    // elements.
                    coroutineContext.ensureActive()
                    // Counts only kept entries, so it fires at 0, 500, 1000 and so on, and fires
                    // again for each skipped element while the count sits on such a value.
                    if (result.size % 500 == 0) onProgress(result.size)
                    if (r.peek() != JsonToken.BEGIN_OBJECT) {
                        r.skipValue()
                        continue
                    }
                    // Defaults for missing fields; id stays blank unless the id field for this
                    // kind appears.
                    var id = ""; var name = "Untitled"; var categoryId = "0"; var image = ""
                    var plot = ""; var rating = ""; var ext = ""; var streamType = ""; var added = 0L
                    r.beginObject()
                    while (r.hasNext()) {
                        // stream_id is used for live, radio and movies and series_id for series;
                        // among the image fields the first non-blank one wins, and between added
                        // and last_modified the first nonzero numeric value wins.
                        when (r.nextName()) {
                            "stream_id" -> if (kind != MediaKind.SERIES) id = r.str() else r.skipValue()
                            "series_id" -> if (kind == MediaKind.SERIES) id = r.str() else r.skipValue()
                            "name" -> name = r.str().ifBlank { "Untitled" }
                            "movie_image", "cover", "stream_icon", "cover_big" ->
                                r.str().also { if (image.isBlank()) image = it }
                            "category_id" -> categoryId = r.str().ifBlank { "0" }
                            "plot" -> plot = r.str()
                            "rating" -> rating = r.str()
                            "container_extension" -> ext = r.str()
                            "stream_type" -> streamType = r.str()
                            "added", "last_modified" -> r.str().toLongOrNull()?.let {
                                if (added == 0L) added = it
                            }
                            else -> r.skipValue()
                        }
                    }
                    r.endObject()
                    // Elements without an id are dropped.
                    if (id.isBlank()) continue
                    val categoryName = categories[categoryId].orEmpty()
                    // For example, stream_type "radio_streams", a category named "FM Radio" or the
                    // extension "MP3" each mark an entry as radio.
                    val radio = streamType.contains("radio", true) ||
                            categoryName.contains("radio", true) ||
                            ext.lowercase() in setOf("mp3", "aac", "m4a", "flac", "ogg")
                    // Radio and live read the same list: radio keeps only the radio entries and
                    // live drops them.
                    if (kind == MediaKind.RADIO && !radio || kind == MediaKind.LIVE && radio) continue
                    // Default container when none is given: mp4 for movies, ts for live and radio.
                    if (ext.isBlank()) ext = if (kind == MediaKind.MOVIE) "mp4" else "ts"
                    val url = when (kind) {
                        MediaKind.LIVE, MediaKind.RADIO ->
                            "$base/live/${p.username}/${p.password}/$id.$ext"
                        MediaKind.MOVIE -> "$base/movie/${p.username}/${p.password}/$id.$ext"
                        // Series entries get no URL here; their episodes get URLs from seriesInfo.
                        MediaKind.SERIES -> ""
                    }
                    result += MediaEntry(
                        id, name, url, kind, categoryId,
                        categoryName.ifBlank { "Uncategorized" },
                        absoluteImage(base, image), plot, rating, ext, added = added
                    )
                }
                r.endArray()
            }
        }
        result
    }

    suspend fun seriesInfo(series: MediaEntry) = withContext(Dispatchers.IO) {
        // Throws an IllegalStateException for plain M3U sources.
        val p = xtream ?: error("Episodes are only available for Xtream playlists.")
        val root = JSONObject(Net.text(api(p, "get_series_info") + "&series_id=" + enc(series.id)))
        val info = root.optJSONObject("info") ?: JSONObject()
        val base = p.server.trimEnd('/')
        val seasonsObj = root.optJSONObject("episodes") ?: JSONObject()
        // Season keys sort numerically; non-numeric keys go last and get season number 0.
        val seasons = seasonsObj.keys().asSequence().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
            .map { key ->
                val arr = seasonsObj.optJSONArray(key) ?: JSONArray()
                val number = key.toIntOrNull() ?: 0
                val episodes = (0 until arr.length()).mapNotNull { i ->
                    val e = arr.optJSONObject(i) ?: return@mapNotNull null
                    // Episodes without an id are skipped.
                    val epId = e.optString("id").ifBlank { return@mapNotNull null }
                    val ext = e.optString("container_extension", "mp4").ifBlank { "mp4" }
                    val epInfo = e.optJSONObject("info") ?: JSONObject()
                    // The title falls back to Episode N, where N is episode_num or the 1-based
                    // array position; the image falls back to the series image.
                    MediaEntry(
                        epId, e.optString("title").ifBlank { "Episode ${e.optInt("episode_num", i + 1)}" },
                        "$base/series/${p.username}/${p.password}/$epId.$ext",
                        MediaKind.SERIES, imageUrl = absoluteImage(
                            base, epInfo.optString("movie_image").ifBlank { series.imageUrl }
                        ),
                        plot = epInfo.optString("plot"), container = ext,
                        seasonNumber = number, episodeNumber = e.optInt("episode_num", i + 1),
                        seriesId = series.id, seriesTitle = series.title
                    )
                }.sortedBy { it.episodeNumber }
                Season(number, episodes)
            }.filter { it.episodes.isNotEmpty() }.toList()
        SeriesInfo(
            series, info.optString("plot").ifBlank { series.plot },
            absoluteImage(base, info.optString("cover").ifBlank { series.imageUrl }), seasons
        )
    }

    private fun loadM3u(onProgress: (Int) -> Unit): List<MediaEntry> {
        val result = ArrayList<MediaEntry>(4096)
        var title = ""; var logo = ""; var group = "All"
        // The download is sent with a fixed media-player user agent string.
        Net.open(profile.server, "VLC/3.0.21 LibVLC/3.0.21").bufferedReader().useLines { lines ->
            lines.forEach { raw ->
                val line = raw.trim().trimStart('\uFEFF')
                when {
                    // Metadata is held until the next URL line; e.g. #EXTINF:-1 tvg-logo="l.png"
                    // group-title="News",Evening Show gives title Evening Show, logo l.png and
                    // group News.
                    line.startsWith("#EXTINF", true) -> {
                        // The title is the text after the last comma, so a title that contains
                        // commas keeps only its last part.
                        title = line.substringAfterLast(',').trim()
                        logo = attr(line, "tvg-logo")
                        group = attr(line, "group-title").ifBlank { "All" }
                    }
                    // Takes effect only after #EXTINF, because #EXTINF resets the group.
                    line.startsWith("#EXTGRP:", true) -> line.substringAfter(':').trim()
                        .takeIf { it.isNotBlank() }?.let { group = it }
                    line.startsWith("http", true) || line.startsWith("rtmp", true) ||
                    line.startsWith("rtsp", true) -> {
                        // The id is the entry's position in the playlist, and the group serves as
                        // both category id and category name; lines that match no branch are
                        // ignored.
                        result += MediaEntry(
                            result.size.toString(), title.ifBlank { "Channel ${result.size + 1}" },
                            line, classify(group, title, line), group, group, logo
                        )
                        if (result.size % 500 == 0) onProgress(result.size)
                        // Reset so that a URL without its own #EXTINF does not inherit the
                        // previous entry's metadata.
                        title = ""; logo = ""; group = "All"
                    }
                }
            }
        }
        require(result.isNotEmpty()) { "The playlist contains no playable links." }
        return result
    }

    // Guesses the section of an M3U entry from keywords in its group, title and URL.
    private fun classify(group: String, title: String, url: String): MediaKind {
        val t = "$group $title $url".lowercase()
        return when {
            // Order matters, because group, title and URL are searched together: a URL containing
            // /series/ in a group named Movies still counts as SERIES.
            listOf("series", "season", "episode", "/series/").any(t::contains) -> MediaKind.SERIES
            listOf("movie", "vod", "film", "cinema", "/movie/").any(t::contains) -> MediaKind.MOVIE
            listOf("radio", ".mp3", ".aac").any(t::contains) -> MediaKind.RADIO
            else -> MediaKind.LIVE
        }
    }

    /**
     * Reads a quoted attribute case-insensitively; an unquoted value is not matched and gives an
     * empty string.
     */
    private fun attr(line: String, name: String) =
        Regex("(?i)\\b${Regex.escape(name)}\\s*=\\s*\"([^\"]*)\"").find(line)
            ?.groupValues?.get(1)?.trim().orEmpty()

    private fun absoluteImage(base: String, value: String) = value.trim().replace("\\/", "/").let {
        when {
            it.isBlank() -> ""
            it.startsWith("http", true) -> it
            it.startsWith("//") -> "https:$it"
            else -> base.trimEnd('/') + "/" + it.trimStart('/')
        }
    }

    /**
     * Reads any scalar as a string, so numeric and string fields are handled alike; null becomes
     * an empty string, and objects or arrays are skipped and read as empty.
     */
    private fun JsonReader.str() = when (peek()) {
        JsonToken.STRING, JsonToken.NUMBER -> nextString()
        JsonToken.BOOLEAN -> nextBoolean().toString()
        JsonToken.NULL -> "".also { nextNull() }
        else -> "".also { skipValue() }
    }

    companion object {
        // Turns a get.php M3U link carrying username and password into an Xtream profile.
        fun xtreamFromM3u(p: Profile): Profile? {
            // An unparsable URL, or one whose path does not end in /get.php, keeps the profile on
            // the M3U path.
            val u = runCatching { URI(p.server) }.getOrNull() ?: return null
            if (!u.path.orEmpty().endsWith("/get.php", true)) return null
            // Query parts without an equals sign are dropped; a repeated key keeps its last value.
            val q = u.rawQuery.orEmpty().split('&').mapNotNull {
                val kv = it.split('=', limit = 2)
                if (kv.size != 2) null else URLDecoder.decode(kv[0], "UTF-8") to
                        URLDecoder.decode(kv[1], "UTF-8")
            }.toMap()
            val user = q["username"].orEmpty(); val pass = q["password"].orEmpty()
            return if (user.isBlank() || pass.isBlank()) null
            else Profile(
                p.name, SourceType.XTREAM, u.scheme + "://" + u.rawAuthority +
                        u.path.substringBeforeLast('/'), user, pass
            )
        }
    }
}
