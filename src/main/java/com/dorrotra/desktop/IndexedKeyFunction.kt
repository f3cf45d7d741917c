/*
 * Adapts a key function taking index and item into an index-only lookup.
 */
package com.dorrotra.desktop

internal class IndexedKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
