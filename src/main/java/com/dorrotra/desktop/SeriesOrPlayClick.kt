package com.dorrotra.desktop

/** Series details when the kind is SERIES, playback otherwise. */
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
