// Stand-in for the vendor's control server: the licence API under /wp-json/fds-stream/v1/ that License calls,
// and the update feed under /wp-json/stream-api/v1/ that Updater reads. Every licence answer is signed with
// stubs/control_private.pem (public half: src/main/resources/fds_control_public.pem) and echoes the request's
// nonce. It always refuses: it never issues a token and never answers ok.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class ControlServer(
    port: Int = 0,
    privateKey: File = File("stubs/control_private.pem"),
    release: File? = null,
    private val maintenance: String? = null,
) {
    private val requestedPort = port
    private val key: PrivateKey = run {
        val pem = privateKey.readText()
        val der = Base64.getMimeDecoder().decode(pem.replace(Regex("-----[A-Z ]+-----"), ""))
        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der))
    }
    private val releaseInfo: JSONObject? = release?.let { JSONObject(it.readText()) }
    private val msi: File? = release?.let { File(it.absoluteFile.parentFile, releaseInfo!!.getString("msi")) }
    private val msiSha256: String? = msi?.let { f ->
        MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
    }
    /** First time (epoch seconds) this server saw each device id on trial/status. */
    private val firstSeen = ConcurrentHashMap<String, Long>()
    private val trialDays = 30

    private lateinit var server: HttpServer
    private lateinit var executor: ExecutorService

    /** The port actually bound, known once started. */
    val port: Int get() = server.address.port
    val origin: String get() = "http://127.0.0.1:$port"

    fun start(): ControlServer {
        executor = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        server.executor = executor
        server.createContext("/wp-json/fds-stream/v1/") { ex -> answer(ex) { licence(ex) } }
        server.createContext("/wp-json/stream-api/v1/") { ex -> answer(ex) { feed(ex) } }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun answer(ex: HttpExchange, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            runCatching { send(ex, 500, "application/json", JSONObject().put("message", e.toString()).toString().toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun licence(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/wp-json/fds-stream/v1/").trimEnd('/')
        val query = query(ex.requestURI.rawQuery)
        val body = if (ex.requestMethod == "POST") {
            runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrElse { JSONObject() }
        } else JSONObject()
        // The nonce comes from the query (GET) or the body (POST), with the header as fallback.
        val nonce = query["fds_n"] ?: body.optString("fds_n").ifBlank { null } ?: ex.requestHeaders.getFirst("X-FDS-Nonce").orEmpty()
        val wanted = if (path == "bootstrap") "GET" else "POST"
        if (ex.requestMethod != wanted) {
            send(ex, 405, "application/json", JSONObject().put("message", "Use $wanted for $path.").toString().toByteArray())
            return
        }
        val payload = when (path) {
            "bootstrap" -> {
                val p = JSONObject().put("trial_enabled", true).put("free_access", false).put("trial_days", trialDays)
                if (maintenance == null) p.put("maintenance", false)
                else p.put("maintenance", true).put("maintenance_message", maintenance)
            }
            "status" -> JSONObject().put("ok", false).put("reason", "not_found")
                .put("message", "No licence is registered for this token.")
            "device/status" -> JSONObject().put("ok", false).put("reason", "not_found")
                .put("message", "No licence is bound to this device.")
            "trial/status" -> {
                // The trial is reckoned to have ended trial_days before this server first saw the
                // device, so it is always over.
                val seen = firstSeen.computeIfAbsent(body.optString("device_id")) { System.currentTimeMillis() / 1000 }
                JSONObject().put("trial_active", false).put("trial_expires_at", seen - trialDays * 86_400L)
                    .put("trial_days", trialDays)
            }
            "activate" -> {
                val licenceKey = body.optString("license_key").trim()
                JSONObject().put("ok", false).put("message",
                    if (licenceKey.isEmpty()) "Enter a licence key." else "The key $licenceKey is not valid for this PC.")
            }
            "restore/request" -> {
                val email = body.optString("email").trim()
                JSONObject().put("ok", false).put("message",
                    if (email.isEmpty()) "Enter the e-mail address of your Premium licence." else "No Premium licence is registered to $email.")
            }
            "restore/confirm" -> {
                val code = body.optString("code").trim()
                JSONObject().put("ok", false).put("message",
                    if (code.isEmpty()) "Enter the verification code." else "The verification code $code is not valid for this request.")
            }
            else -> {
                send(ex, 404, "application/json", JSONObject().put("message", "No route $path.").toString().toByteArray())
                return
            }
        }
        val bytes = payload.put("request_nonce", nonce).toString().toByteArray(Charsets.UTF_8)
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(key); update(bytes); sign() }
        val envelope = JSONObject()
            .put("payload", Base64.getEncoder().encodeToString(bytes))
            .put("signature", Base64.getEncoder().encodeToString(signature))
        send(ex, 200, "application/json; charset=utf-8", envelope.toString().toByteArray(Charsets.UTF_8))
    }

    private fun feed(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/wp-json/stream-api/v1/").trimEnd('/')
        val info = releaseInfo
        val file = msi
        when {
            ex.requestMethod != "GET" -> send(ex, 405, "text/plain", "Use GET.".toByteArray())
            info == null || file == null -> send(ex, 404, "application/json", JSONObject().put("message", "No release is published.").toString().toByteArray())
            path == "releases/latest" -> send(ex, 200, "application/json; charset=utf-8", JSONObject()
                .put("version_code", info.getInt("version_code"))
                .put("version_name", info.getString("version_name"))
                .put("notes", info.optString("notes"))
                .put("msi_url", "$origin/wp-json/stream-api/v1/releases/${file.name}")
                .put("sha256", msiSha256)
                .toString().toByteArray(Charsets.UTF_8))
            path == "releases/${file.name}" -> send(ex, 200, "application/x-msi", file.readBytes())
            else -> send(ex, 404, "text/plain", "Not found.".toByteArray())
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').mapNotNull {
        val kv = it.split('=', limit = 2)
        if (kv.size != 2) null else URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv[1], "UTF-8")
    }.toMap()

    companion object {
        /**
         * Options: --port N (0 = any free port), --release file.json, --maintenance "message".
         * Prints the origin, then serves until the process is stopped.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().chunked(2).associate { o -> o[0] to o.getOrElse(1) { error("${o[0]} needs a value") } }
            val unknown = options.keys - setOf("--port", "--release", "--maintenance")
            require(unknown.isEmpty()) { "Unknown option ${unknown.first()}" }
            val server = ControlServer(
                port = options["--port"]?.toInt() ?: 0,
                release = options["--release"]?.let(::File),
                maintenance = options["--maintenance"],
            ).start()
            println(server.origin)
        }
    }
}
