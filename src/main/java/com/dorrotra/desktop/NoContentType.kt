package com.dorrotra.desktop

/**
 * Returns null for every item, whatever the input.
 */
private object NoContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
