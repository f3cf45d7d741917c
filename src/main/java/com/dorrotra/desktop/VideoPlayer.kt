/*
 * Plays a media URL through libvlc and hands decoded video to a Compose UI as Skia bitmaps,
 * together with observable playback state. libvlc's format callback sizes three bitmaps. Its
 * display callback copies each decoded frame into one that is not in use and marks it ready.
 * acquireFrame, which the UI calls before drawing, promotes the newest ready frame to the one
 * shown, and frameLock guards these indices and the bitmap lists. Player events reach the Compose
 * state on the Swing event thread, and each play call starts a new generation so that events from
 * an earlier stream are dropped.
 */
package com.dorrotra.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap

import com.sun.jna.Native
import com.sun.jna.Pointer

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

import javax.swing.SwingUtilities

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.CallbackVideoSurface
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

class VideoPlayer {
    /**
     * Upper bound for the decode size; larger sources are scaled down in getBufferFormat.
     */
    private val maxW = 1920
    private val maxH = 1080

    private val frameLock = Any()
    /**
     * The current three bitmaps written by display; images holds a Compose view of each at the
     * same index.
     */
    private var buffers = listOf<Bitmap>()
    private var images = emptyList<ImageBitmap>()
    /**
     * Indices into buffers: ready is the newest finished frame not yet shown, and showing is the
     * one on screen, with -1 meaning none. When both are set they differ, so display always finds
     * a third slot to write.
     */
    private var ready = -1
    private var showing = -1
    /**
     * Bitmaps of a replaced format, kept open until no frame from them can still be drawn.
     */
    private val retired = ArrayList<Bitmap>()

    var frameTick by mutableStateOf(0L)
        private set
    private val decodedSequence = AtomicLong()
    /**
     * decodedSequence is bumped on the decoder thread, and this copies it into frameTick. Several
     * frames decoded between two calls therefore yield one state change, and nothing is written
     * when no frame arrived.
     */
    fun publishLatestFrame() { val sequence = decodedSequence.get(); if (frameTick != sequence) frameTick = sequence }

    /** [aspect] is the picture's width over height as it is meant to be seen. */
    class Frame(val image: ImageBitmap, val width: Int, val height: Int, val aspect: Float)

    /** Reported by libvlc once the video track knows its size; 0 until then. */
    @Volatile private var aspect = 0f

    /**
     * A known reported aspect wins; otherwise the bitmap's own shape is used, so 1920x1080 gives
     * 1.78.
     */
    fun acquireFrame(): Frame? = synchronized(frameLock) {
        /**
         * Promotes the newest finished frame to on-screen; until the first frame arrives this
         * returns null. A promoted frame is of the current format, so the UI, which calls this
         * before it draws, no longer draws the retired bitmaps and they are closed here.
         */
        if (ready >= 0) { showing = ready; ready = -1; retired.forEach { it.close() }; retired.clear() }
        showing.takeIf { it >= 0 }?.let {
            Frame(images[it], buffers[it].width, buffers[it].height, aspect.takeIf { a -> a > 0 } ?: (buffers[it].width.toFloat() / buffers[it].height))
        }
    }

    /**
     * getBufferFormat runs when libvlc learns or changes the video format, and display runs once
     * per decoded frame.
     */
    private val surface: CallbackVideoSurface = Vlc.factory.videoSurfaces().newVideoSurface(
        object : BufferFormatCallback {
            override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat {
                // Scale the decode size down to fit within maxW x maxH, keeping even dimensions.
                val scale = minOf(1.0, minOf(maxW.toDouble() / sourceWidth.coerceAtLeast(1), maxH.toDouble() / sourceHeight.coerceAtLeast(1)))
                // For example, 3840x2160 gives scale 0.5 and 1920x1080, while 1281x721 keeps scale
                // 1 and rounds down to 1280x720. A 0x0 report avoids division by zero through
                // coerceAtLeast(1) and still yields 2x2.
                val w = ((sourceWidth * scale).toInt() / 2 * 2).coerceAtLeast(2)
                val h = ((sourceHeight * scale).toInt() / 2 * 2).coerceAtLeast(2)
                val info = ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
                // Three slots let the decoder fill one while another is ready and a third is
                // shown.
                val fresh = List(3) { Bitmap().also { it.allocPixels(info) } }
                synchronized(frameLock) {
                    // Old bitmaps are only retired, not closed, because the UI may still be
                    // drawing their images; acquireFrame() or release() closes them.
                    retired.addAll(buffers)
                    buffers = fresh
                    images = fresh.map { it.asComposeImageBitmap() }
                    // Old indices mean nothing in the new set, so acquireFrame returns null until
                    // a frame of the new size is ready.
                    ready = -1
                    showing = -1
                }
                return RV32BufferFormat(w, h)
            }
            override fun allocatedBuffers(buffers: Array<out ByteBuffer>) = Unit
            override fun newFormatSize(bufferWidth: Int, bufferHeight: Int, displayWidth: Int, displayHeight: Int) = Unit
        },
        object : RenderCallback {
            // Nothing happens on lock or unlock, because the target bitmap is chosen inside
            // display.
            override fun lock(mediaPlayer: MediaPlayer) = Unit
            override fun display(mediaPlayer: MediaPlayer, nativeBuffers: Array<out ByteBuffer>, bufferFormat: BufferFormat, displayWidth: Int, displayHeight: Int) {
                val t0 = System.nanoTime()
                // Only the slot choice runs under the lock, and the copy happens outside it. With
                // ready 0 and showing 1 the slot is 2; with neither set it is 0.
                val (set, index) = synchronized(frameLock) {
                    // This return leaves display, dropping the frame, when no format has been set
                    // yet or after release.
                    if (buffers.isEmpty()) return
                    buffers to (0..2).first { it != ready && it != showing }
                }
                val bmp = set[index]
                // A bitmap whose pixels cannot be reached drops this frame.
                val pm = bmp.peekPixels() ?: return
                // Copy the native frame into the bitmap, bounded by the smaller of the two.
                val bytes = minOf(nativeBuffers[0].capacity().toLong(), pm.rowBytes.toLong() * bmp.height)
                crt.memcpy(Pointer(pm.addr), Native.getDirectBufferPointer(nativeBuffers[0]), bytes)
                bmp.notifyPixelsChanged()
                // libvlc stretches the picture over the buffer, which has the decoder's padded size
                // (160x90 comes as 160x98), so the shape is taken from the track's size and pixel aspect.
                if (aspect == 0f) mediaPlayer.media().info()?.videoTracks()?.firstOrNull()?.takeIf { it.width() > 0 && it.height() > 0 }?.let {
                    // Computed once per play. A 720x576 track with sample aspect 16:15 gives
                    // 720*16/15/576 = 1.33, and a missing or zero sample aspect counts as square.
                    val sar = if (it.sampleAspectRatio() > 0 && it.sampleAspectRatioBase() > 0) it.sampleAspectRatio().toFloat() / it.sampleAspectRatioBase() else 1f
                    aspect = it.width() * sar / it.height()
                }
                // If getBufferFormat swapped in a new set during the copy, this frame belongs to
                // the retired set and is not published.
                synchronized(frameLock) { if (buffers === set) ready = index }
                Perf.frame(System.nanoTime() - t0)
                decodedSequence.incrementAndGet()
            }
            override fun unlock(mediaPlayer: MediaPlayer) = Unit
        },
        true
    )

    val player: EmbeddedMediaPlayer = Vlc.factory.mediaPlayers().newEmbeddedMediaPlayer().apply {
        videoSurface().set(surface)
    }

    var timeMs by mutableStateOf(0L); internal set
    var lengthMs by mutableStateOf(0L); internal set
    var playing by mutableStateOf(false); internal set
    var buffering by mutableStateOf(true); internal set
    var bufferPercent by mutableStateOf(0f); internal set
    var error by mutableStateOf<String?>(null); internal set
    var finished by mutableStateOf(false); internal set
    /**
     * Stored so it can be reapplied each time playback starts.
     */
    var volume by mutableStateOf(100); private set

    /**
     * Bumped by play and release; update drops any event whose session value is older.
     */
    private var generation = 0L
    private var listener: MediaPlayerEventAdapter? = null
    /**
     * Repeats the last play call; toggle runs it while an error is shown.
     */
    private var retry: (() -> Unit)? = null

    /**
     * Every event posts its change through update, so a stale stream cannot overwrite the current
     * one's state.
     */
    private fun listen(session: Long, completion: PlaybackCompletion) {
        val events = object : MediaPlayerEventAdapter() {
            override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) =
                update(session) { completion.time(newTime); timeMs = newTime }
            // lengthMs takes the completion's duration rather than the raw reported length.
            override fun lengthChanged(mediaPlayer: MediaPlayer, newLength: Long) =
                update(session) { completion.length(newLength); lengthMs = completion.durationMs }
            override fun playing(mediaPlayer: MediaPlayer) {
                // On every start this unmutes and restores the stored volume, handed to the player
                // through submit instead of being called inside the event callback.
                mediaPlayer.submit { mediaPlayer.audio().setMute(false); mediaPlayer.audio().setVolume(volume) }
                update(session) { completion.playing(); playing = true; buffering = false; error = null }
            }
            override fun paused(mediaPlayer: MediaPlayer) = update(session) { playing = false }
            override fun stopped(mediaPlayer: MediaPlayer) = update(session) { playing = false }
            override fun buffering(mediaPlayer: MediaPlayer, newCache: Float) =
                update(session) { bufferPercent = newCache; buffering = newCache < 100f }
            override fun finished(mediaPlayer: MediaPlayer) = update(session) {
                playing = false; buffering = false
                // finish decides whether the end counts as reached; if it does not, the error
                // makes the next toggle replay the stream.
                finished = completion.finish()
                if (!finished) error = "Playback stopped before the end could be confirmed. Press Play to retry this video."
            }
            override fun error(mediaPlayer: MediaPlayer) = update(session) {
                playing = false; buffering = false; error = "This stream could not be played. Press Play to retry."
            }
        }
        listener = events
        player.events().addMediaPlayerEventListener(events)
    }

    private fun ui(block: () -> Unit) = SwingUtilities.invokeLater(block)
    /**
     * Posts to the Swing event thread and runs block only if no play or release has happened since
     * the session began.
     */
    private fun update(session: Long, block: () -> Unit) = ui { if (generation == session) block() }

    fun play(url: String, startMs: Long = 0L, live: Boolean = false) {
        generation += 1
        val session = generation
        // The old listener is removed and the player stopped before any state is reset, so the new
        // stream starts with its aspect still to be computed.
        listener?.let { player.events().removeMediaPlayerEventListener(it) }
        player.controls().stop()
        finished = false; aspect = 0f
        error = null; playing = false; buffering = true
        timeMs = startMs; lengthMs = 0L
        listen(session, PlaybackCompletion())
        // timeMs is read when retry runs, so a non-live stream resumes where it stopped, while a
        // live one restarts at 0.
        retry = { play(url, if (live) 0L else timeMs, live) }
        val options = buildList {
            add(":network-caching=${if (live) 2500 else 5000}")
            add(":http-reconnect=true")
            add(":http-user-agent=IPTVSmartersPlayer")
            // start-time is in seconds, so a startMs of 90500 gives 90.5.
            if (startMs > 0) add(":start-time=${startMs / 1000.0}")
        }
        player.media().play(url, *options.toTypedArray())
    }

    fun toggle() {
        // While an error is shown, Play replays the stream instead of resuming it.
        if (error != null) retry?.invoke()
        else if (player.status().isPlaying) player.controls().pause() else player.controls().play()
    }

    fun seekTo(ms: Long) {
        val len = lengthMs
        // With a length of 60000 ms, -500 becomes 0 and 70000 becomes 60000; before the length is
        // known only negatives are clamped.
        val target = if (len > 0) ms.coerceIn(0, len) else ms.coerceAtLeast(0)
        player.controls().setTime(target)
        timeMs = target
    }

    fun seekBy(deltaMs: Long) = seekTo(timeMs + deltaMs)

    fun changeVolume(v: Int) {
        // Clamped to 0..150, so 200 becomes 150.
        volume = v.coerceIn(0, 150)
        player.audio().setVolume(volume)
    }

    /**
     * Entries with negative ids are dropped here but kept in subtitleTracks.
     */
    fun audioTracks(): List<TrackOption> =
        player.audio().trackDescriptions().filter { it.id() >= 0 }.map { TrackOption(it.id(), it.description()) }

    fun subtitleTracks(): List<TrackOption> =
        player.subpictures().trackDescriptions().map { TrackOption(it.id(), it.description()) }

    fun audioTrack(): Int = player.audio().track()
    fun subtitleTrack(): Int = player.subpictures().track()
    fun selectAudio(id: Int) = player.audio().setTrack(id)
    fun selectSubtitle(id: Int) = player.subpictures().setTrack(id)

    fun release() {
        // Queued updates are invalidated first, and stop and release are wrapped so that a failure
        // there still lets every current and retired bitmap be closed.
        generation += 1
        listener?.let { player.events().removeMediaPlayerEventListener(it) }
        runCatching { player.controls().stop() }
        runCatching { player.release() }
        synchronized(frameLock) {
            (buffers + retired).forEach { bmp -> bmp.close() }
            buffers = emptyList(); images = emptyList(); retired.clear(); ready = -1; showing = -1
        }
    }
}
