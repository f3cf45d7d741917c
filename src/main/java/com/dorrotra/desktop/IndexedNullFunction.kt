/*
 * Returns null for every index but still reads items[index], so bad indexes throw.
 */
package com.dorrotra.desktop

internal class IndexedNullFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
