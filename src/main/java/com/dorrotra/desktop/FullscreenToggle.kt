/*
 * Callback object whose every invocation forwards to WindowControl.toggle().
 */
package com.dorrotra.desktop

internal object FullscreenToggle : () -> Unit {
    override fun invoke() = WindowControl.toggle()
}
