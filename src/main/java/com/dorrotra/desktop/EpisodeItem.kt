/*
 * Renders one lazy-list row per index: it looks up the entry, marks it current when its stream URL
 * matches the resume entry's, and attaches that URL's saved progress pair.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class EpisodeItem(
    private val items: List<MediaEntry>,
    private val model: AppModel,
    private val resume: MediaEntry?,
    private val progress: Map<String, Pair<Long, Long>>,
    private val all: List<MediaEntry>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val ep = items[index]
        // The play callback is remembered by model, entry and full list, so recompositions reuse
        // it until one changes.
        EpisodeRow(
            model = model,
            ep = ep,
            current = (ep.streamUrl == resume?.streamUrl),
            prog = progress[ep.streamUrl],
            onPlay = remember(model, ep, all) { PlayEpisodeAction(model, ep, all) })
    }
}
