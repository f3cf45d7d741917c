/*
 * Wraps handleKey as an (Int) -> Boolean so key handling can be stored as a plain function. Each
 * call passes the captured player, state holders, screen target, model and window along with the
 * key code.
 */
package com.dorrotra.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

internal class PlayerKeyHandler(
    private val vp: VideoPlayer,
    private val lastActivity: MutableState<Long>,
    private val controlsVisible: MutableState<Boolean>,
    private val current: MutableState<MediaEntry>,
    private val target: Screen.Player,
    private val model: AppModel,
    private val startMs: MutableState<Long>,
    private val window: WindowState
) : (Int) -> Boolean {
    override fun invoke(key: Int): Boolean =
        handleKey(vp, lastActivity, controlsVisible, current, target, model, startMs, window, key)
}
