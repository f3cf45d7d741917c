package com.dorrotra.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import java.awt.event.KeyEvent
import java.io.File
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.ProviderServer

/** Playback through VideoPlayer and libvlc, the player's keys and queue, and the resume rules. */
class PlaybackTest {
    companion object {
        init { freshData() }

        /** stubs/sample/movie.mp4: 180 s, 320x180, one audio and one subtitle track. */
        val clip = File("stubs/sample/movie.mp4").absoluteFile

        fun ui(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

        fun movie(id: String, kind: MediaKind = MediaKind.MOVIE) = MediaEntry(id, "Title $id", "http://example.test/$id.mp4", kind)
    }

    @Test
    fun movieFromTheProviderPlaysWithFramesAndReachesAConfirmedEnd() {
        val server = ProviderServer(0).start()
        val vp = VideoPlayer()
        try {
            val profile = Profile("Demo", SourceType.XTREAM, server.origin, "demo", "demo")
            val entry = runBlocking { Catalog(profile).loadSection(MediaKind.MOVIE) }.first()
            ui { vp.play(entry.streamUrl, 0L, false) }
            waitUntil { vp.acquireFrame() != null }
            // libvlc 3 stretches the picture over the decoder's padded size (here 320x194); it is drawn at 16:9.
            assertEquals(320, vp.acquireFrame()!!.width)
            waitUntil { vp.acquireFrame()!!.aspect == 320f / 180 }
            waitUntil { vp.playing && vp.timeMs > 400 }
            assertEquals(180_000, vp.lengthMs)
            // VLC reports the time about every 250-500 ms; on this 180 s clip the tolerance is 1.8 s.
            ui { vp.seekTo(vp.lengthMs - 3_000) }
            waitUntil { vp.finished || vp.error != null }
            assertNull(vp.error)
            assertTrue(vp.timeMs >= 178_000, "last time ${vp.timeMs}")
            // The next stream's format retires the earlier bitmaps, closed once its frame shows.
            val earlier = vp.acquireFrame()!!.image.asSkiaBitmap()
            ui { vp.play(clip.path) }
            waitUntil { vp.acquireFrame() != null && earlier.isClosed }
        } finally {
            vp.release()
            server.stop()
        }
    }

    @Test
    fun brokenStreamShowsTheErrorAndPlayRetriesTheSameStream() {
        val file = File("target/retry-clip.mp4").absoluteFile.also { it.delete() }
        val vp = VideoPlayer()
        try {
            ui { vp.play(file.path, 0L, false) }
            waitUntil { vp.error != null }
            assertEquals("This stream could not be played. Press Play to retry.", vp.error)
            assertFalse(vp.playing)
            clip.copyTo(file)
            ui { vp.toggle() }
            waitUntil { vp.playing }
            assertNull(vp.error)
            waitUntil { vp.acquireFrame() != null }
        } finally {
            vp.release()
        }
    }

    @Test
    fun playerKeysToggleSeekChangeVolumeFullscreenAndGoBack() {
        val model = newModel()
        val vp = VideoPlayer()
        val e = movie("k1")
        val target = Screen.Player(e, listOf(e), Screen.Home)
        val lastActivity = mutableStateOf(0L)
        val controls = mutableStateOf(false)
        val window = WindowState()
        try {
            ui {
                WindowControl.state = window
                model.screen = target
                model.playerKeys = PlayerKeyHandler(vp, lastActivity, controls, mutableStateOf(e), target, model, mutableStateOf(0L), window)
                vp.play(clip.path, 0L, false)
            }
            waitUntil { vp.playing }
            val keys = PlayerKeys.handler!!
            fun key(code: Int): Boolean { var r = false; ui { r = keys(code) }; return r }

            // A key the player does not use is left to the window and wakes nothing.
            assertFalse(key(KeyEvent.VK_A))
            assertFalse(controls.value)
            assertEquals(0L, lastActivity.value)

            assertTrue(key(KeyEvent.VK_SPACE))
            waitUntil { !vp.playing }
            assertTrue(controls.value)
            assertTrue(lastActivity.value > 0)
            var t = 0L
            ui { t = vp.timeMs; keys(KeyEvent.VK_RIGHT); assertEquals(t + 10_000, vp.timeMs) }
            ui { t = vp.timeMs; keys(KeyEvent.VK_LEFT); assertEquals(t - 10_000, vp.timeMs) }
            key(KeyEvent.VK_UP)
            assertEquals(110, vp.volume)
            key(KeyEvent.VK_DOWN); key(KeyEvent.VK_DOWN)
            assertEquals(90, vp.volume)
            assertTrue(key(KeyEvent.VK_SPACE))
            waitUntil { vp.playing }

            // F enters fullscreen; Esc first leaves fullscreen and stays, then goes back.
            key(KeyEvent.VK_F)
            assertEquals(WindowPlacement.Fullscreen, window.placement)
            key(KeyEvent.VK_ESCAPE)
            assertTrue(window.placement != WindowPlacement.Fullscreen)
            assertEquals(target, model.screen)
            key(KeyEvent.VK_ESCAPE)
            assertEquals(Screen.Home, model.screen)
        } finally {
            vp.release()
            WindowControl.state = null
        }
    }

    @Test
    fun stepAndLeavingSaveWhereTheEntryWasLeftAndResumeTheNext() {
        val model = newModel()
        val vp = VideoPlayer()
        val (a, b, c) = listOf(movie("q1"), movie("q2"), movie("q3"))
        val target = Screen.Player(b, listOf(a, b, c), Screen.Home)
        val current = mutableStateOf(b)
        val startMs = mutableStateOf(0L)
        try {
            Library.saveProgress(null, c, 50_000, 180_000)
            ui { vp.timeMs = 70_000; vp.lengthMs = 180_000 }
            val step = PlayerStepHandler(target, current, model, vp, startMs)
            ui { step(1) }
            assertEquals(c, current.value)
            assertEquals(50_000, startMs.value)
            assertEquals(70_000, Library.savedPosition(null, b.streamUrl))

            // Past the end of the queue nothing moves and nothing is saved.
            ui { vp.timeMs = 90_000; step(1) }
            assertEquals(c, current.value)
            assertEquals(50_000, Library.savedPosition(null, c.streamUrl))

            ui { step(-1) }
            assertEquals(b, current.value)
            assertEquals(70_000, startMs.value)
            assertEquals(90_000, Library.savedPosition(null, c.streamUrl))
            current.value = a
            ui { step(-1) }
            assertEquals(a, current.value)

            // Leaving the player saves the current entry and drops the key handler.
            model.playerKeys = { true }
            ui { vp.timeMs = 40_000 }
            PlaybackTeardown(model, vp, current).dispose()
            assertEquals(40_000, Library.savedPosition(null, a.streamUrl))
            assertNull(model.playerKeys)
        } catch (t: Throwable) {
            vp.release()
            throw t
        }
    }

    @Test
    fun progressRulesDecideWhatContinueWatchingListsAndWherePlayResumes() {
        seedLicensed()
        val model = newModel()
        ui { model.checkLicense() }
        waitUntil { model.license != LicenseState.Checking }
        assertIs<LicenseState.Allowed>(model.license)
        fun listed(e: MediaEntry) = model.continueWatching().firstOrNull { it.first.streamUrl == e.streamUrl }?.second

        // Live and radio are never saved.
        val live = movie("l1", MediaKind.LIVE)
        val radio = movie("r1", MediaKind.RADIO)
        Library.saveProgress(null, live, 60_000, 0)
        Library.saveProgress(null, radio, 60_000, 0)
        assertNull(listed(live))
        assertNull(listed(radio))

        val m = movie("p1")
        Library.saveProgress(null, m, 60_000, 180_000)
        assertEquals(60_000, listed(m)?.optLong("pos"))
        ui { model.play(m) }
        assertEquals(60_000, assertIs<Screen.Player>(model.screen).startMs)

        // Under 30 s, or within 90 s of the end, the entry is dropped, also an earlier save of it.
        Library.saveProgress(null, m, 29_999, 180_000)
        assertNull(listed(m))
        Library.saveProgress(null, m, 60_000, 180_000)
        Library.saveProgress(null, m, 90_001, 180_000)
        assertNull(listed(m))
        ui { model.play(m) }
        assertEquals(0, assertIs<Screen.Player>(model.screen).startMs)

        // An unknown length never counts as the end.
        Library.saveProgress(null, m, 3_600_000, 0)
        assertNotNull(listed(m))
    }
}
