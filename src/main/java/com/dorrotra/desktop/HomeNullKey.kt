/*
 * Gives null for every entry-and-progress pair, ignoring its contents.
 */
package com.dorrotra.desktop

import org.json.JSONObject

private object HomeNullKey : Function1<Pair<MediaEntry, JSONObject>, Nothing?> {
    override fun invoke(item: Pair<MediaEntry, JSONObject>): Nothing? = null
}
