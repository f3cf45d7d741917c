/*
 * Checks the account page and the in-app update flow against local stub servers. The account test
 * licenses the app, connects to a stub provider and reads the account through the model. It then
 * reopens the profile and asks the provider again, first while it runs and then after it stops.
 * The update tests cover the model's check, Updater.check's refusals, and Updater.download's hash
 * check. Model calls run on the Swing thread through onUi, and waitUntil polls for results the
 * model sets asynchronously.
 */
package com.dorrotra.desktop

import java.io.File
import javax.swing.SwingUtilities
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import org.json.JSONObject
import stubs.ProviderServer

class AccountUpdateTest {
    private val release = File("stubs/sample/release.json")

    /**
     * freshData runs before every test, so no state is carried over from an earlier test.
     */
    @BeforeTest
    fun clean() = freshData()

    /**
     * Runs the block on the Swing event thread and waits for it. The final !! means a block
     * returning null throws.
     */
    private fun <T> onUi(block: () -> T): T { var r: T? = null; SwingUtilities.invokeAndWait { r = block() }; return r!! }

    @Test
    fun accountPageShowsTheProviderAccountAndTheLicence() {
        seedLicensed()
        val provider = ProviderServer(0).start()
        try {
            val model = newModel()
            // Both calls run in one event-thread step, so the licence check and the connection
            // start together.
            onUi { model.checkLicense(); model.connect(Profile("Demo", SourceType.XTREAM, provider.origin, "demo", "demo")) }
            waitUntil { !model.busy && model.license != LicenseState.Checking }
            // The model's message is the failure text, so a failed connect shows the model's own
            // error.
            assertEquals(Screen.Home, model.screen, model.message)
            val account = model.catalog?.account!!
            assertEquals("Active", account.status)
            assertEquals(2, account.maxConnections)
            // The sample account runs for 365 days from the provider's start.
            assertTrue(account.expiresAt * 1000 - System.currentTimeMillis() in 364 * 86_400_000L..366 * 86_400_000L)
            assertTrue(assertIs<LicenseState.Allowed>(model.license).access.premium)
            onUi { model.switchPlaylist() }
            assertEquals(Screen.Profiles, model.screen)
            // Reopened as Profiles does, the fresh catalog has not met the provider: the page asks it.
            onUi { model.openProfile(model.profiles.single()) }
            assertNull(model.catalog!!.account)
            assertEquals(account, runBlocking { providerAccount(model.catalog!!) })
            // A provider that does not answer leaves the account out.
            provider.stop()
            onUi { model.openProfile(model.profiles.single()) }
            assertNull(runBlocking { providerAccount(model.catalog!!) })
        } finally {
            provider.stop()
        }
    }

    @Test
    fun checkAndStartOfferTheFeedsReleaseAndInstallIsRefusedOffWindows() {
        // The control server serves the sample release feed read from release.json.
        val server = controlServer(release = release)
        try {
            val model = newModel()
            onUi { model.checkForUpdate() }
            waitUntil { model.update != null }
            val u = model.update!!
            assertEquals(1013, u.versionCode)
            assertEquals("1.0.13", u.versionName)
            assertEquals(JSONObject(release.readText()).getString("notes"), u.notes)
            // The test run is not the packaged Windows app, so installing must be refused.
            assertFalse(Updater.canInstall)
            onUi { model.installUpdate() }
            assertEquals("Updates install from the installed app only.", model.updateError)
            assertNull(model.updateProgress)
            // The app asks by itself 6 s after start.
            val started = newModel()
            onUi { started.start() }
            // Four seconds in, the 6 s automatic check has not yet run, so update must still be
            // null.
            Thread.sleep(4000)
            assertNull(started.update)
            waitUntil { started.update != null }
            assertEquals(u, started.update)
        } finally {
            server.stop()
        }
    }

    @Test
    fun checkGivesNoneWhenNotNewerOrOnFailure() = runBlocking {
        // Nothing listens: a failure is no update.
        assertNull(Updater.check())
        // A control server without a release answers 404.
        var server = controlServer()
        // Updater.check turns the 404 into null through its runCatching.
        try { assertNull(Updater.check()) } finally { server.stop() }
        // The same version as this build is not offered.
        val dir = File("target/feed").apply { deleteRecursively(); mkdirs() }
        File(dir, "same.msi").writeBytes(ByteArray(10))
        val same = File(dir, "release.json")
        // version_code equals this build's code. check offers only a strictly greater one, so this
        // gives null.
        same.writeText(JSONObject().put("version_code", APP_VERSION_CODE).put("version_name", APP_VERSION_NAME)
            .put("msi", "same.msi").toString())
        server = controlServer(release = same)
        try { assertNull(Updater.check()) } finally { server.stop() }
    }

    @Test
    fun downloadChecksTheSha256() = runBlocking {
        val server = controlServer(release = release)
        try {
            val good = Updater.check()!!
            val seen = ArrayList<Float>()
            // Every progress value the download reports is collected, so the last one can be
            // checked.
            val msi = Updater.download(good) { seen += it }
            assertTrue(msi.readBytes().contentEquals(File("stubs/sample/FDS-IPTV-Player-1.0.13.msi").readBytes()))
            // download always reports 1f after a good hash check, even when Content-Length is
            // absent.
            assertEquals(1f, seen.last())
            msi.delete()
            // A copy with a sha256 that cannot match the file forces the refusal path.
            val bad = good.copy(sha256 = "0".repeat(64))
            val e = assertFailsWith<IllegalStateException> { Updater.download(bad) {} }
            assertEquals("The downloaded update is damaged. Please try again.", e.message)
            // download deletes the file before raising, so no damaged installer is left.
            assertFalse(msi.exists())
            // The model's install path reports the refusal and ends its progress.
            val model = newModel()
            // Progress is preset to 0f so the test can see downloadAndInstall reset it to null.
            model.updateProgress = 0f
            // downloadAndInstall runs on the Swing dispatcher, the thread the model's state
            // expects.
            withContext(Dispatchers.Swing) { model.downloadAndInstall(bad) }
            assertEquals(e.message, model.updateError)
            assertNull(model.updateProgress)
        } finally {
            server.stop()
        }
    }
}
