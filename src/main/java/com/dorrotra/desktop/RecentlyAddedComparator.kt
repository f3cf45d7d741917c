/*
 * Orders entries by their added value, largest first.
 */
package com.dorrotra.desktop

class RecentlyAddedComparator : Comparator<MediaEntry> {
    override fun compare(a: MediaEntry, b: MediaEntry): Int = b.added.compareTo(a.added)
}
