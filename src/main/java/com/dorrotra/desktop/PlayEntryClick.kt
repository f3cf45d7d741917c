package com.dorrotra.desktop

/** Click on a card: plays the entry. */
internal class PlayEntryClick(
    private val model: AppModel,
    private val entry: MediaEntry,
    private val shown: List<MediaEntry>,
) : () -> Unit {
    override fun invoke() {
        // Passes the currently shown list too, not only the clicked entry.
        model.play(entry, shown)
    }
}
