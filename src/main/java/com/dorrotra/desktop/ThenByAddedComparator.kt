/*
 * Wraps another comparator and breaks its ties by added value, largest first.
 */
package com.dorrotra.desktop

class ThenByAddedComparator(private val previous: Comparator<MediaEntry>) : Comparator<MediaEntry> {
    override fun compare(a: MediaEntry, b: MediaEntry): Int {
        val primary = previous.compare(a, b)
        return if (primary != 0) primary else b.added.compareTo(a.added)
    }
}
