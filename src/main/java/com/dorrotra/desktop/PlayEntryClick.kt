package com.dorrotra.desktop

/** Clic sur une carte : lance la lecture de l'entrée. */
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
