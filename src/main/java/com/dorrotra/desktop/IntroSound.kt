package com.dorrotra.desktop

import java.io.File
import java.io.FileOutputStream

import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter

/**
 * Plays the bundled intro tone through VLC. If anything is missing or fails,
 * it settles quietly instead of playing.
 */
object IntroSound {
    @Volatile private var player: MediaPlayer? = null

    /** true once playback started, failed, or was skipped. */
    @Volatile var settled = false
        private set

    // Set if fadeOut() runs while we are still extracting the asset or
    // creating the player, so the tone does not start afterwards.
    @Volatile private var finished = false

    fun play() {
        runCatching {
            if (!AppSettings.introSound) return@runCatching
            if (Vlc.directory == null) return@runCatching
            val file = File(AppDirs.data, "intro.aac")
            if (!file.exists()) {
                // Extracted once and reused; if the resource is absent no file is written.
                javaClass.getResourceAsStream("/art/intro.aac")?.use { input ->
                    FileOutputStream(file).use { input.copyTo(it) }
                }
            }
            val p = Vlc.factory.mediaPlayers().newMediaPlayer()
            if (finished) {                // faded out during extraction
                p.release()
                return@runCatching
            }
            p.events().addMediaPlayerEventListener(object : MediaPlayerEventAdapter() {
                override fun playing(mediaPlayer: MediaPlayer) {
                    mediaPlayer.submit { mediaPlayer.audio().setVolume(100) }
                    settled = true
                    Perf.note("intro playing")
                }
                override fun error(mediaPlayer: MediaPlayer) {
                    settled = true
                }
            })
            p.media().play(file.absolutePath, ":gain=0.55")
            player = p
            // fadeOut() may have run while playback was being started; the stopped player may send
            // neither event, so that skip settles here.
            if (finished) { fadeOut(); settled = true }
            // Non-local return out of play(): on the other path settled is left for the playing or
            // error listener.
            return
        }
        // Reached when the intro is disabled, VLC is absent, fadeOut() won the race, or any step
        // threw.
        settled = true
    }

    /** Stops and releases the intro player on a background thread. */
    fun fadeOut() {
        finished = true
        val p = player ?: return
        // Cleared before stopping so a repeated fadeOut() returns early instead of releasing
        // twice.
        player = null
        Thread {
            runCatching { p.controls().stop(); p.release() }
        }.start()
    }
}
