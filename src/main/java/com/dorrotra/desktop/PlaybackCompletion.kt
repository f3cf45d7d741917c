/*
 * Records position and the largest reported duration, then decides exactly once whether playback
 * reached the end. After finish() all updates are ignored.
 */
package com.dorrotra.desktop

class PlaybackCompletion {
    var positionMs = 0L
        private set
    var durationMs = 0L
        private set
    private var started = false
    private var consumed = false

    fun playing() {
        started = true
    }

    fun time(value: Long) {
        if (value >= 0L && !consumed) positionMs = value
    }

    fun length(value: Long) {
        if (!consumed) durationMs = maxOf(durationMs, value)
    }

    fun finish(): Boolean {
        if (consumed) return false
        consumed = true
        // Tolerance is 1% of duration, capped at 2 s: a 60,000 ms clip counts as finished from
        // 59,400 ms.
        val tolerance = minOf(2_000L, durationMs / 100)
        return started && durationMs > 0L && positionMs > 0L &&
            positionMs >= durationMs - tolerance
    }
}
