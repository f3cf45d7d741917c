/*
 * On disposal, saves progress before the player is released, clears the model's key handler, then
 * releases the player on a new thread.
 */
package com.dorrotra.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class PlaybackTeardown(
    private val model: AppModel,
    private val player: VideoPlayer,
    private val current: MutableState<MediaEntry>
) : DisposableEffectResult {
    override fun dispose() {
        saveProgress(model, player, current)
        model.playerKeys = null
        Thread(VideoPlayerReleaser(player)).start()
    }
}
