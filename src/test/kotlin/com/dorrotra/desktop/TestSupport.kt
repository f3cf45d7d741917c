package com.dorrotra.desktop

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import org.json.JSONObject
import stubs.ControlServer

/** The control stand-in on the port that FDS_CONTROL_URL names for the tests (pom.xml). */
fun controlServer(maintenance: String? = null, release: File? = null, privateKey: File = File("stubs/control_private.pem")) =
    ControlServer(System.getProperty("control.port").toInt(), privateKey, release, maintenance).start()

/** Empties the app's data folder (target/appdata); call before the app's objects are first used. */
fun freshData() {
    AppDirs.data.listFiles()?.forEach { it.deleteRecursively() }
}

/** The licence document as this PC keeps it after a good premium check [hoursAgo] hours ago. */
fun seedLicensed(hoursAgo: Long = 1) {
    val prefs = License::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(License) as SecureDoc
    prefs.edit {
        it.put("last_ok", System.currentTimeMillis() - hoursAgo * 3_600_000)
            .put("access", JSONObject().put("premium", true).put("trial_ends", 0))
    }
}

/** A model as App makes it, on the UI thread's dispatcher. */
fun newModel() = AppModel(CoroutineScope(Dispatchers.Swing))

fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        Thread.sleep(50)
    }
}
