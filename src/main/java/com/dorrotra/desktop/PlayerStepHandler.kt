/*
 * Adapts step to an (Int) -> Unit callback, binding the player screen state so callers supply only
 * the delta.
 */
package com.dorrotra.desktop

import androidx.compose.runtime.MutableState

internal class PlayerStepHandler(
    private val target: Screen.Player,
    private val current: MutableState<MediaEntry>,
    private val model: AppModel,
    private val vp: VideoPlayer,
    private val startMs: MutableState<Long>
) : (Int) -> Unit {
    override fun invoke(delta: Int) = step(target, current, model, vp, startMs, delta)
}
