/*
 * A key function that ignores its item and always returns null.
 */
package com.dorrotra.desktop

internal object SettingsScreenFestivalNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
