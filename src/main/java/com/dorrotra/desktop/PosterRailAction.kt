/*
 * On invoke, a series entry sets model.screen to its series screen with Home as the back target;
 * any other kind goes to model.play along with entries.
 */
package com.dorrotra.desktop

internal class PosterRailAction(
    private val e: MediaEntry,
    private val model: AppModel,
    private val entries: List<MediaEntry>,
) : Function0<Unit> {
    override fun invoke() {
        if (e.kind == MediaKind.SERIES)
            model.screen = Screen.Series(e, Screen.Home)
        else model.play(e, entries)
    }
}
