/*
 * No-argument callback that plays this episode, passing the full list to model.play.
 */
package com.dorrotra.desktop

internal class PlayEpisodeAction(
    private val model: AppModel,
    private val ep: MediaEntry,
    private val all: List<MediaEntry>,
) : () -> Unit {
    override fun invoke(): Unit = model.play(ep, all)
}
