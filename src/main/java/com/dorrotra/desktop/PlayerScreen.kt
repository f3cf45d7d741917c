/*
 * Builds the playback screen: a letterboxed video surface drawn from decoded frames, a top and
 * bottom control bar that hides after idle time, keyboard handling and moving through a queue of
 * entries. PlayerScreen remembers one VideoPlayer and its state holders for each Screen.Player
 * value. Its effects start playback whenever the current entry changes, publish a frame once per
 * display frame, advance or leave at the end of an entry, and hide the controls 3.5 s after the
 * last activity. Before switching entries, step saves how far the entry being left was played.
 * handleKey maps keys to the same player actions as the buttons.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.sun.jna.Native
import com.sun.jna.Platform
import java.awt.event.KeyEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery

/** The libvlc that vlcj's native discovery finds. */
object Vlc {
    /** Where libvlc was found; null when there is none. */
    val directory: String? by lazy { NativeDiscovery().let { if (it.discover()) it.discoveredPath().orEmpty() else null } }
    /**
     * Created on first access and then shared by every later use; the single string is passed to
     * libvlc as a startup option.
     */
    val factory: MediaPlayerFactory by lazy { MediaPlayerFactory("--no-video-title-show") }
}

/** The C runtime's memcpy, for copying decoded frames. */
internal val crt: CLib by lazy { Native.load(if (Platform.isWindows()) "msvcrt" else "c", CLib::class.java) }

/**
 * id is what the select callback receives, and TrackMenu compares it with the selected id to
 * colour the chosen option.
 */
data class TrackOption(val id: Int, val description: String)

/**
 * Reads the entry from current at call time, so callers must run it before current is changed to
 * another entry.
 */
internal fun saveProgress(model: AppModel, player: VideoPlayer, current: MutableState<MediaEntry>) {
    Library.saveProgress(model.profile, current.value, player.timeMs, player.lengthMs)
}

/** Moves [delta] places in the queue, saving where the current entry was left. */
internal fun step(target: Screen.Player, current: MutableState<MediaEntry>, model: AppModel, vp: VideoPlayer, startMs: MutableState<Long>, delta: Int) {
    // Entries are matched by streamUrl, so a duplicate URL resolves to its first position. When
    // the current entry is not in the queue, indexOfFirst gives -1: a delta of 1 then lands on
    // index 0, and a delta of -1 gives -2, which is null and returns. In a queue of 3 at index 2,
    // a delta of 1 asks for index 3, gets null and does nothing.
    val next = target.queue.getOrNull(target.queue.indexOfFirst { it.streamUrl == current.value.streamUrl } + delta) ?: return
    // Must come before current is reassigned, because saveProgress saves the position of whatever
    // current holds.
    saveProgress(model, vp, current)
    // The new start position is set before the entry changes, so the play effect that re-runs for
    // the new entry reads this position and not the old one.
    startMs.value = Library.savedPosition(model.profile, next.streamUrl)
    current.value = next
}

/**
 * Returns true when the key was handled and false otherwise, so unhandled keys can go to other
 * handlers. Arrow keys seek 10 s or change the volume by 10 steps; no range check is made here.
 */
internal fun handleKey(
    vp: VideoPlayer, lastActivity: MutableState<Long>, controlsVisible: MutableState<Boolean>,
    current: MutableState<MediaEntry>, target: Screen.Player, model: AppModel, startMs: MutableState<Long>,
    window: WindowState, key: Int,
): Boolean {
    when (key) {
        KeyEvent.VK_SPACE -> vp.toggle()
        KeyEvent.VK_LEFT -> vp.seekBy(-10_000)
        KeyEvent.VK_RIGHT -> vp.seekBy(10_000)
        KeyEvent.VK_UP -> vp.changeVolume(vp.volume + 10)
        KeyEvent.VK_DOWN -> vp.changeVolume(vp.volume - 10)
        KeyEvent.VK_F -> WindowControl.toggle()
        // Escape works in two stages: in fullscreen it only leaves fullscreen, and otherwise it
        // returns to the screen behind the player.
        KeyEvent.VK_ESCAPE ->
            if (window.placement == WindowPlacement.Fullscreen) WindowControl.exitFullscreen() else model.screen = target.back
        else -> return false
    }
    // Only handled keys reach this point, since the else branch returns early. The new timestamp
    // restarts the hide timer, and the controls are shown again.
    lastActivity.value = System.currentTimeMillis()
    controlsVisible.value = true
    return true
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PlayerScreen(model: AppModel, s: Screen.Player, window: WindowState) {
    // Every remember here is keyed on s, so a new Screen.Player value gets a fresh player and
    // starts again from its own entry, start time and idle state.
    val vp = remember(s) { VideoPlayer() }
    val current = remember(s) { mutableStateOf(s.entry) }
    val startMs = remember(s) { mutableStateOf(s.startMs) }
    val lastActivity = remember(s) { mutableStateOf(System.currentTimeMillis()) }
    val controlsVisible = remember(s) { mutableStateOf(true) }
    // The label of the open track menu: pointer moves over its popup do not reach the player's Box.
    val trackMenu = remember(s) { mutableStateOf<String?>(null) }
    // Set only when playing a download; the DisposableEffect below passes the holder to
    // OfflineServerDisposable when the screen goes away.
    val offlineServer = remember(s) { mutableStateOf<OfflineVideoServer?>(null) }
    val entry = current.value
    // Radio counts as live: live playback hides the seek slider and the 10-second buttons, shows
    // "LIVE" in place of the times, and is passed to play.
    val live = entry.kind == MediaKind.LIVE || entry.kind == MediaKind.RADIO
    val stepper = remember(s) { PlayerStepHandler(s, current, model, vp, startMs) }
    // This is -1 when the entry is not in the queue. Previous is then disabled, and Next stays
    // enabled if the queue has any items.
    val index = s.queue.indexOfFirst { it.streamUrl == entry.streamUrl }

    // Registers this screen's key handler on the model once per player. The PlaybackTeardown value
    // is the effect's disposal result.
    DisposableEffect(vp) {
        model.playerKeys = PlayerKeyHandler(vp, lastActivity, controlsVisible, current, s, model, startMs, window)
        PlaybackTeardown(model, vp, current)
    }
    DisposableEffect(offlineServer) { OfflineServerDisposable(offlineServer) }
    // Re-runs each time the current entry changes. When s.downloadId is set, the URL comes from
    // the server opened for that id rather than from entry.streamUrl. Opening happens on the IO
    // dispatcher; if it fails, the message is shown as a playback error and play is never called.
    LaunchedEffect(vp, entry) {
        val url = s.downloadId?.let { id ->
            val server = runCatching { withContext(Dispatchers.IO) { Downloads.open(id) } }
                .getOrElse { vp.error = it.message; return@LaunchedEffect }
            offlineServer.value = server
            server.url
        } ?: entry.streamUrl
        vp.play(url, startMs.value, live)
    }
    // withFrameNanos suspends until the next frame, so frames are published at most once per
    // displayed frame. The loop ends when the player changes or the screen leaves composition.
    LaunchedEffect(vp) { while (true) withFrameNanos { vp.publishLatestFrame() } }
    // Keyed on finished, so this runs when that flag flips; it does nothing until it is true. At
    // index 1 of a 3-item queue, 1 + 1 < 3 steps forward; at index 2 the screen returns to s.back.
    LaunchedEffect(vp.finished) {
        if (!vp.finished) return@LaunchedEffect
        if (index + 1 < s.queue.size) stepper(1) else model.screen = s.back
    }
    // Any activity, change in play state or menu open or close cancels the wait and starts it
    // again. After 3.5 s the controls hide only while playing with no track menu open.
    LaunchedEffect(lastActivity.value, vp.playing, trackMenu.value) {
        delay(3500)
        if (vp.playing && trackMenu.value == null) controlsVisible.value = false
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black).onPointerEvent(PointerEventType.Move) {
            lastActivity.value = System.currentTimeMillis()
            controlsVisible.value = true
        },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The value is not used otherwise. If frameTick is snapshot state, reading it inside
            // the draw block makes the canvas redraw whenever a new frame is published.
            vp.frameTick
            val t0 = System.nanoTime()
            val frame = vp.acquireFrame() ?: return@Canvas
            // Fits the frame inside the canvas with its aspect ratio kept. On a 1920×1200 canvas
            // with aspect 16/9, 1920 / 1.777 is 1080, which is less than 1200, so h is 1080 and w
            // is 1920. The image is then centred with 60 px bands above and below.
            val h = minOf(size.height, size.width / frame.aspect).toInt()
            val w = (h * frame.aspect).toInt()
            drawImage(frame.image, srcSize = IntSize(frame.width, frame.height),
                dstOffset = IntOffset(((size.width - w) / 2).toInt(), ((size.height - h) / 2).toInt()), dstSize = IntSize(w, h))
            // Times only the acquire and draw work; when there is no frame, the early return skips
            // this report.
            Perf.paint(System.nanoTime() - t0)
        }
        if (entry.kind == MediaKind.RADIO) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                RemoteImage(entry.imageUrl, Modifier.size(160.dp)) { Logo(120) }
                Gap(12)
                Text(entry.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        // An error takes precedence over the buffering spinner, so only one of them shows at a
        // time.
        val error = vp.error
        if (error != null) {
            Box(Modifier.align(Alignment.Center).width(480.dp)) { Notice(error, "PLAYBACK ERROR") }
        } else if (vp.buffering) {
            Box(Modifier.align(Alignment.Center)) { Spinner() }
        }
        // The bars also stay visible whenever playback is not running, even after the idle
        // timeout.
        if (controlsVisible.value || !vp.playing) {
            Row(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = .6f)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                ControlIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back") { model.screen = s.back }
                // A blank series title and a missing season are dropped. For example, series
                // "Show", season 2, episode 5 and title "Pilot" give "Show · S2 E5 · Pilot".
                Text(
                    listOfNotNull(entry.seriesTitle.takeIf { it.isNotBlank() }, entry.seasonNumber?.let { "S$it E${entry.episodeNumber}" }, entry.title)
                        .joinToString(" · "),
                    color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
                )
                // The download action is offered only for streamed playback, not when a download
                // is already playing.
                if (s.downloadId == null) DownloadAction(model, entry)
            }
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = .6f)).padding(12.dp)) {
                // Shown only when there is a known length. The value is clamped to 0..length so
                // that a reported time outside that range still fits the slider. Each drag change
                // seeks at once.
                if (!live && vp.lengthMs > 0) {
                    Slider(
                        value = vp.timeMs.coerceIn(0, vp.lengthMs).toFloat(), valueRange = 0f..vp.lengthMs.toFloat(),
                        onValueChange = { vp.seekTo(it.toLong()) },
                        colors = SliderDefaults.colors(thumbColor = gold, activeTrackColor = gold),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Previous is disabled at the first position and when the entry is not found
                    // in the queue.
                    ControlIcon(Icons.Filled.SkipPrevious, "Previous", index > 0) { stepper(-1) }
                    if (!live) ControlIcon(Icons.Filled.Replay10, "Back 10 seconds") { vp.seekBy(-10_000) }
                    ControlIcon(if (vp.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (vp.playing) "Pause" else "Play") { vp.toggle() }
                    if (!live) ControlIcon(Icons.Filled.Forward10, "Forward 10 seconds") { vp.seekBy(10_000) }
                    ControlIcon(Icons.Filled.SkipNext, "Next", index + 1 < s.queue.size) { stepper(1) }
                    Gap(width = 12)
                    Text(if (live) "LIVE" else "${clock(vp.timeMs)} / ${clock(vp.lengthMs)}", color = Color.White)
                    Box(Modifier.weight(1f))
                    Icon(Icons.AutoMirrored.Filled.VolumeUp, "Volume", tint = Color.White)
                    // The slider covers 0 to 150. Key presses move the volume in steps of 10
                    // through the same changeVolume call.
                    Slider(
                        value = vp.volume.toFloat(), valueRange = 0f..150f, onValueChange = { vp.changeVolume(it.toInt()) },
                        modifier = Modifier.width(120.dp), colors = SliderDefaults.colors(thumbColor = gold, activeTrackColor = gold),
                    )
                    // Both menus share one trackMenu holder keyed by label, so opening one closes
                    // the other.
                    TrackMenu(Icons.Filled.Audiotrack, "Audio track", trackMenu, vp::audioTracks, vp::audioTrack, vp::selectAudio)
                    TrackMenu(Icons.Filled.Subtitles, "Subtitles", trackMenu, vp::subtitleTracks, vp::subtitleTrack, vp::selectSubtitle)
                    ControlIcon(
                        if (window.placement == WindowPlacement.Fullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                        "Fullscreen", click = FullscreenToggle,
                    )
                }
            }
        }
    }
}

/**
 * A disabled button is drawn in white at 30% alpha; the click lambda is passed through unchanged.
 */
@Composable
private fun ControlIcon(icon: ImageVector, label: String, enabled: Boolean = true, click: () -> Unit) {
    IconButton(onClick = click, enabled = enabled) {
        Icon(icon, label, tint = if (enabled) Color.White else Color.White.copy(alpha = .3f))
    }
}

/**
 * open holds the label of the menu that is showing, and a menu is expanded only while open equals
 * its own label. The selected id and the track list are read while the menu content composes. An
 * empty list shows a single "None" item that just closes the menu. Choosing a track calls select
 * with its id, ignores the result and closes the menu.
 */
@Composable
private fun TrackMenu(icon: ImageVector, label: String, open: MutableState<String?>, tracks: () -> List<TrackOption>, selected: () -> Int, select: (Int) -> Any) {
    Box {
        ControlIcon(icon, label) { open.value = label }
        DropdownMenu(expanded = open.value == label, onDismissRequest = { open.value = null }) {
            val now = selected()
            val options = tracks()
            if (options.isEmpty()) DropdownMenuItem(text = { Text("None") }, onClick = { open.value = null })
            for (t in options) {
                DropdownMenuItem(
                    text = { Text(t.description, color = if (t.id == now) gold else Color.Unspecified) },
                    onClick = { select(t.id); open.value = null },
                )
            }
        }
    }
}
