/*
 * Content-type function that ignores its item and always returns null.
 */
package com.dorrotra.desktop

private object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
