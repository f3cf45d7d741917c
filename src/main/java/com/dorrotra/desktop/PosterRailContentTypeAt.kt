/*
 * Turns a per-entry content type function into one indexed by position in items.
 */
package com.dorrotra.desktop

private class PosterRailContentTypeAt(
    private val contentType: Function1<MediaEntry, Any?>,
    private val items: List<MediaEntry>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
