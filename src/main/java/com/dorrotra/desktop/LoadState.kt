/*
 * Loading states: idle, loading, ready with media entries, or error message.
 */
package com.dorrotra.desktop

sealed interface LoadState {
    data object Idle : LoadState
    data object Loading : LoadState
    data class Ready(val items: List<MediaEntry>) : LoadState
    data class Error(val message: String) : LoadState
}
