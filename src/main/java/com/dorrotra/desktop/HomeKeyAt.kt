/*
 * Turns a key function over entry-and-progress pairs into one that takes an index into items.
 */
package com.dorrotra.desktop

import org.json.JSONObject

private class HomeKeyAt(
    private val key: Function1<Pair<MediaEntry, JSONObject>, Any?>,
    private val items: List<Pair<MediaEntry, JSONObject>>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
