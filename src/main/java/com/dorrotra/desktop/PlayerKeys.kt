package com.dorrotra.desktop

import kotlin.jvm.Volatile

// Holds the active player's key handler so keys can be routed to the player
// from outside the playback screen.
object PlayerKeys {
    /**
     * This is volatile so any thread sees the latest handler. It is null when no player is active.
     */
    @Volatile var handler: ((Int) -> Boolean)? = null
}
