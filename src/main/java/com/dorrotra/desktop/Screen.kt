/*
 * Defines each app destination as a closed set of values, where Series and Player carry the screen
 * to return to.
 */
package com.dorrotra.desktop

sealed interface Screen {
    data object Profiles : Screen
    data object Login : Screen
    data object Home : Screen
    data class Browse(val kind: MediaKind) : Screen
    /**
     * Back defaults to browsing series when no origin is given.
     */
    data class Series(val entry: MediaEntry, val back: Screen = Browse(MediaKind.SERIES)) : Screen
    data class Player(
        val entry: MediaEntry, val queue: List<MediaEntry>, val back: Screen,
        val startMs: Long = 0L, val downloadId: String? = null
    ) : Screen
    data object Downloads : Screen
    data object Account : Screen
    data object Settings : Screen
}
