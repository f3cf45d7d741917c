package com.dorrotra.desktop

/** Fiche série si le type est SERIES, lecture sinon. */
internal class SeriesOrPlayClick(
    private val kind: MediaKind,
    private val model: AppModel,
    private val entry: MediaEntry,
    private val shown: List<MediaEntry>,
) : () -> Unit {
    override fun invoke() {
        // A series opens its detail screen with Browse of the same kind as the back target.
        if (kind == MediaKind.SERIES) model.screen = Screen.Series(entry, Screen.Browse(kind))
        else model.play(entry, shown)
    }
}
