/*
 * A key function that ignores its item and always returns null.
 */
package com.dorrotra.desktop

internal object SettingsScreenThemeNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
