// Stand-in for an IPTV provider: the Xtream API (player_api.php), M3U playlists (get.php and a plain playlist
// URL) and the stream and image files that Catalog, ImageCache, VideoPlayer and EncryptedTransfer fetch. It
// serves the catalogue folder given at start: catalogue.json (accounts, categories, live and radio channels,
// movies, series with seasons and episodes) and the media and image files it names.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ProviderServer(port: Int = 0, folder: File = File("stubs/sample")) {
    private class Account(val username: String, val password: String, val status: String, val expDate: Long,
                          val maxConnections: Int, val activeCons: Int, val message: String)

    private val requestedPort = port
    private val folder = folder.absoluteFile
    private val catalogue = JSONObject(File(this.folder, "catalogue.json").readText())
    private val startedAt = System.currentTimeMillis() / 1000
    private val accounts = catalogue.getJSONArray("accounts").objects().map {
        // days_left counts from when this server started; a negative value gives an expiry in the past.
        Account(it.getString("username"), it.getString("password"), it.optString("status", "Active"),
            startedAt + it.getLong("days_left") * 86_400, it.optInt("max_connections", 1),
            it.optInt("active_cons", 0), it.optString("message"))
    }
    private val categories = catalogue.getJSONObject("categories")
    private val live = catalogue.getJSONArray("live").objects()
    private val radio = catalogue.getJSONArray("radio").objects()
    private val movies = catalogue.getJSONArray("movies").objects()
    private val series = catalogue.getJSONArray("series").objects()
    private fun seasons(show: JSONObject) = show.getJSONArray("seasons").objects()
    private val episodes = series.flatMap { seasons(it) }.flatMap { it.getJSONArray("episodes").objects() }
    /** Media file name by id, for each stream path. */
    private val media = mapOf(
        "live" to (live + radio).associate { it.getString("id") to it.getString("media") },
        "movie" to movies.associate { it.getString("id") to it.getString("media") },
        "series" to episodes.associate { it.getString("id") to it.getString("media") },
    )
    private val images = (live + radio + movies + series + episodes).map { it.getString("image") }.toSet()

    private lateinit var server: HttpServer
    private lateinit var executor: ExecutorService

    /** The port actually bound, known once started. */
    val port: Int get() = server.address.port
    val origin: String get() = "http://127.0.0.1:$port"

    fun start(): ProviderServer {
        executor = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        server.executor = executor
        server.createContext("/") { ex ->
            try {
                route(ex)
            } catch (e: IOException) {
                // The client went away mid-answer, e.g. a player seeking or a paused download.
            } catch (e: Exception) {
                runCatching { send(ex, 500, "text/plain", e.toString().toByteArray()) }
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = query(ex.requestURI.rawQuery)
        val account = accounts.firstOrNull { it.username == q["username"] && it.password == q["password"] }
        val parts = path.split('/')
        when {
            ex.requestMethod != "GET" && ex.requestMethod != "HEAD" -> send(ex, 405, "text/plain", "Use GET.".toByteArray())
            path == "/" -> send(ex, 200, "text/html; charset=utf-8", ("<!doctype html><html><head><title>Sample IPTV provider</title></head>" +
                    "<body><h1>Sample IPTV provider</h1><p>Use player_api.php or get.php with your account.</p></body></html>").toByteArray())
            path == "/player_api.php" -> json(ex, if (account == null) {
                JSONObject().put("user_info", JSONObject().put("auth", 0).put("message", "Invalid username or password."))
            } else api(account, q["action"], q["series_id"]) ?: run {
                send(ex, 400, "application/json", JSONObject().put("message", "Unknown action ${q["action"]}.").toString().toByteArray())
                return
            })
            path == "/get.php" -> if (account == null) send(ex, 403, "text/plain", "Invalid username or password.".toByteArray())
            else send(ex, 200, "audio/x-mpegurl; charset=utf-8", m3u(account).toByteArray())
            path == "/playlist.m3u" -> send(ex, 200, "audio/x-mpegurl; charset=utf-8", m3u(accounts.first()).toByteArray())
            parts.size == 5 && parts[1] in media -> {
                val user = accounts.firstOrNull { it.username == parts[2] && it.password == parts[3] }
                if (user == null || expired(user)) {
                    send(ex, 403, "text/plain", "Access denied.".toByteArray())
                    return
                }
                val name = media.getValue(parts[1])[parts[4].substringBeforeLast('.')]
                if (name == null || name.substringAfterLast('.') != parts[4].substringAfterLast('.')) {
                    send(ex, 404, "text/plain", "No such stream.".toByteArray())
                } else serveFile(ex, File(folder, name))
            }
            parts.size == 3 && parts[1] == "images" && parts[2] in images -> serveFile(ex, File(folder, parts[2]))
            else -> send(ex, 404, "text/plain", "Not found.".toByteArray())
        }
    }

    private fun expired(a: Account) = a.expDate <= System.currentTimeMillis() / 1000

    private fun image(name: String) = "$origin/images/$name"

    private fun ext(name: String) = name.substringAfterLast('.')

    private fun categoryName(kind: String, id: String) =
        categories.getJSONArray(kind).objects().firstOrNull { it.getString("id") == id }?.getString("name").orEmpty()

    private fun categoryList(vararg kinds: String) = JSONArray(kinds.flatMap { categories.getJSONArray(it).objects() }
        .map { JSONObject().put("category_id", it.getString("id")).put("category_name", it.getString("name")).put("parent_id", 0) })

    /**
     * Returns null for an unknown action.
     */
    private fun api(a: Account, action: String?, seriesId: String?): Any? = when (action) {
        null, "" -> JSONObject().put("user_info", JSONObject()
            .put("auth", 1).put("status", if (expired(a)) "Expired" else a.status)
            .put("exp_date", a.expDate.toString()).put("active_cons", a.activeCons.toString())
            .put("max_connections", a.maxConnections.toString()).put("message", a.message))
        // Radio categories are live categories on an Xtream server.
        "get_live_categories" -> categoryList("live", "radio")
        "get_vod_categories" -> categoryList("movie")
        "get_series_categories" -> categoryList("series")
        "get_live_streams" -> JSONArray(live.map { liveStream(it, "live") } + radio.map { liveStream(it, "radio_streams") })
        "get_vod_streams" -> JSONArray(movies.map {
            JSONObject().put("name", it.getString("name")).put("stream_type", "movie").put("stream_id", it.getString("id"))
                .put("stream_icon", image(it.getString("image"))).put("rating", it.optString("rating"))
                .put("plot", it.optString("plot")).put("category_id", it.getString("category"))
                .put("container_extension", ext(it.getString("media"))).put("added", it.optLong("added").toString())
        })
        "get_series" -> JSONArray(series.map {
            JSONObject().put("name", it.getString("name")).put("series_id", it.getString("id"))
                .put("cover", image(it.getString("image"))).put("plot", it.optString("plot"))
                .put("rating", it.optString("rating")).put("category_id", it.getString("category"))
                .put("added", it.optLong("added").toString())
        })
        "get_series_info" -> series.firstOrNull { it.getString("id") == seriesId }?.let { show ->
            val seasonMap = JSONObject()
            for (season in seasons(show)) {
                seasonMap.put(season.getInt("number").toString(), JSONArray(season.getJSONArray("episodes").objects().map {
                    JSONObject().put("id", it.getString("id")).put("episode_num", it.getInt("number"))
                        .put("title", it.getString("title")).put("container_extension", ext(it.getString("media")))
                        .put("season", season.getInt("number"))
                        .put("info", JSONObject().put("movie_image", image(it.getString("image"))).put("plot", it.optString("plot")))
                }))
            }
            JSONObject().put("info", JSONObject().put("name", show.getString("name")).put("plot", show.optString("plot"))
                .put("cover", image(show.getString("image"))).put("rating", show.optString("rating"))
                .put("category_id", show.getString("category")))
                .put("episodes", seasonMap)
        } ?: JSONObject().put("info", JSONObject()).put("episodes", JSONObject())
        else -> null
    }

    private fun liveStream(it: JSONObject, type: String) = JSONObject()
        .put("name", it.getString("name")).put("stream_type", type).put("stream_id", it.getString("id"))
        .put("stream_icon", image(it.getString("image"))).put("category_id", it.getString("category"))
        .put("container_extension", ext(it.getString("media"))).put("added", it.optLong("added").toString())

    /**
     * Group titles carry the section's keyword (movies and series by prefix, radio by its category
     * name), and the stream paths /movie/ and /series/ and radio's audio extensions back them up.
     */
    private fun m3u(a: Account): String {
        val out = StringBuilder("#EXTM3U\n")
        fun entry(name: String, logo: String, group: String, url: String) {
            out.append("#EXTINF:-1 tvg-name=\"$name\" tvg-logo=\"${image(logo)}\" group-title=\"$group\",$name\n$url\n")
        }
        val base = "$origin/%s/${a.username}/${a.password}/%s.%s"
        for (it in live) entry(it.getString("name"), it.getString("image"), categoryName("live", it.getString("category")),
            base.format("live", it.getString("id"), ext(it.getString("media"))))
        for (it in radio) entry(it.getString("name"), it.getString("image"), categoryName("radio", it.getString("category")),
            base.format("live", it.getString("id"), ext(it.getString("media"))))
        for (it in movies) entry(it.getString("name"), it.getString("image"), "Movies: " + categoryName("movie", it.getString("category")),
            base.format("movie", it.getString("id"), ext(it.getString("media"))))
        for (show in series) for (season in seasons(show)) for (it in season.getJSONArray("episodes").objects()) {
            val title = "%s S%02dE%02d %s".format(show.getString("name"), season.getInt("number"), it.getInt("number"), it.getString("title"))
            entry(title, it.getString("image"), "Series: " + categoryName("series", show.getString("category")),
                base.format("series", it.getString("id"), ext(it.getString("media"))))
        }
        return out.toString()
    }

    /**
     * Serves a file with a strong ETag and Last-Modified. A single byte range (bytes=a-b, a- or -n)
     * is answered 206 unless If-Range names another validator, in which case the whole file is sent.
     */
    private fun serveFile(ex: HttpExchange, file: File) {
        if (!file.isFile) {
            send(ex, 404, "text/plain", "The catalogue names a missing file.".toByteArray())
            return
        }
        val size = file.length()
        val etag = "\"%x-%x\"".format(size, file.lastModified())
        val lastModified = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH)
            .format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC))
        val h = ex.responseHeaders
        h.set("Content-Type", contentType(file.name))
        h.set("ETag", etag)
        h.set("Last-Modified", lastModified)
        h.set("Accept-Ranges", "bytes")
        var start = 0L
        var end = size - 1
        var code = 200
        val range = ex.requestHeaders.getFirst("Range")
        val ifRange = ex.requestHeaders.getFirst("If-Range")
        val m = range?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }
        if (m != null && (ifRange == null || ifRange == etag || ifRange == lastModified)) {
            val a = m.groupValues[1].toLongOrNull()
            val b = m.groupValues[2].toLongOrNull()
            // A malformed range (a > b, no numbers) is ignored and the whole file is sent.
            if (a != null && (b == null || b >= a) || a == null && b != null) {
                if (a == null) start = maxOf(0L, size - b!!) else { start = a; if (b != null) end = minOf(b, size - 1) }
                if (start >= size) {
                    h.set("Content-Range", "bytes */$size")
                    ex.sendResponseHeaders(416, -1)
                    return
                }
                code = 206
                h.set("Content-Range", "bytes $start-$end/$size")
            }
        }
        val length = end - start + 1
        h.set("Content-Length", length.toString())
        if (ex.requestMethod == "HEAD" || length == 0L) {
            ex.sendResponseHeaders(code, -1)
            return
        }
        ex.sendResponseHeaders(code, length)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buffer = ByteArray(64 * 1024)
            var left = length
            while (left > 0) {
                val n = raf.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (n < 0) break
                ex.responseBody.write(buffer, 0, n)
                left -= n
            }
        }
    }

    private fun contentType(name: String) = when (ext(name).lowercase()) {
        "mp4", "m4v" -> "video/mp4"
        "ts" -> "video/mp2t"
        "mkv" -> "video/x-matroska"
        "mp3" -> "audio/mpeg"
        "aac" -> "audio/aac"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        else -> "application/octet-stream"
    }

    private fun json(ex: HttpExchange, value: Any) =
        send(ex, 200, "application/json; charset=utf-8", value.toString().toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD" || body.isEmpty()) {
            ex.responseHeaders.set("Content-Length", body.size.toString())
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.write(body)
        }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').mapNotNull {
        val kv = it.split('=', limit = 2)
        if (kv.size != 2) null else URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv[1], "UTF-8")
    }.toMap()

    companion object {
        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

        /**
         * Options: --port N (0 = any free port), --catalogue DIR (default stubs/sample). Prints the
         * origin, then serves until the process is stopped.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().chunked(2).associate { o -> o[0] to o.getOrElse(1) { error("${o[0]} needs a value") } }
            val unknown = options.keys - setOf("--port", "--catalogue")
            require(unknown.isEmpty()) { "Unknown option ${unknown.first()}" }
            val server = ProviderServer(
                port = options["--port"]?.toInt() ?: 0,
                folder = File(options["--catalogue"] ?: "stubs/sample"),
            ).start()
            println(server.origin)
        }
    }
}
