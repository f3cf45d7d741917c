package com.dorrotra.desktop

import java.io.File
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** In-app updates from the control server's release feed. */
object Updater {
    /** Only the installed Windows app (packaged with its own launcher) can run the installer. */
    val canInstall: Boolean
        get() = System.getProperty("os.name").startsWith("Windows") && System.getProperty("jpackage.app-path") != null

    /** The newest release when it is newer than this build; null when it is not or on any failure. */
    suspend fun check(): AppRelease? = withContext(Dispatchers.IO) {
        runCatching {
            val o = JSONObject(Net.text(Net.control(CONTROL_BASE_URL + "releases/latest")))
            AppRelease(o.getInt("version_code"), o.getString("version_name"), o.getString("msi_url"),
                o.getString("sha256"), o.optString("notes"))
        }.getOrNull()?.takeIf { it.versionCode > APP_VERSION_CODE }
    }

    /** Downloads the release's MSI into the app folder, reporting 0..1; refuses a file whose sha256 differs. */
    suspend fun download(release: AppRelease, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        val request = HttpRequest.newBuilder(Net.uri(release.msiUrl)).timeout(Duration.ofMinutes(10)).GET().build()
        val response = Net.client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        check(response.statusCode() in 200..299) { "The update could not be downloaded (HTTP ${response.statusCode()})." }
        val total = response.headers().firstValueAsLong("Content-Length").orElse(-1L)
        val file = File(AppDirs.data, "FDS-IPTV-Player-${release.versionName}.msi")
        val digest = MessageDigest.getInstance("SHA-256")
        response.body().use { input ->
            file.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n); digest.update(buffer, 0, n); done += n
                    if (total > 0) onProgress(done.toFloat() / total)
                }
            }
        }
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        if (!hex.equals(release.sha256.trim(), ignoreCase = true)) {
            file.delete()
            error("The downloaded update is damaged. Please try again.")
        }
        onProgress(1f)
        file
    }

    /** Starts the Windows installer on the MSI and leaves, so it can replace this app. */
    fun installAndRestart(msi: File) {
        ProcessBuilder("msiexec", "/i", msi.absolutePath, "/passive").start()
        exitProcess(0)
    }
}
