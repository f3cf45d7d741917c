/*
 * Looks up the entry-and-progress pair at an index in items and returns the content type the given
 * function assigns to it.
 */
package com.dorrotra.desktop

import org.json.JSONObject

private class HomeContentTypeAt(
    private val contentType: Function1<Pair<MediaEntry, JSONObject>, Any?>,
    private val items: List<Pair<MediaEntry, JSONObject>>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
