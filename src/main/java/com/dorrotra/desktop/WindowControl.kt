package com.dorrotra.desktop

import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.launch
import kotlinx.coroutines.MainScope

/**
 * Global window handle and helpers to toggle fullscreen from anywhere.
 */
object WindowControl {
    /**
     * While null, every helper does nothing and isFullscreen returns false.
     */
    var state: WindowState? = null
    /**
     * Main dispatcher scope, never cancelled here.
     */
    private val ui = MainScope()

    fun isFullscreen(): Boolean = state?.placement == WindowPlacement.Fullscreen

    fun enterFullscreen() {
        state?.placement = WindowPlacement.Fullscreen
    }

    fun exitFullscreen() {
        val s = state ?: return
        // Ignore if already not fullscreen
        if (s.placement != WindowPlacement.Fullscreen) return
        // Leave fullscreen as a floating window first, then maximize it shortly after
        s.placement = WindowPlacement.Floating
        ui.launch {
            // Maximizes the captured s 150 ms later, even if state has been replaced meanwhile, unless
            // it has left Floating, e.g. for fullscreen again.
            kotlinx.coroutines.delay(150)
            if (s.placement == WindowPlacement.Floating) s.placement = WindowPlacement.Maximized
        }
    }

    fun toggle() {
        if (isFullscreen()) exitFullscreen() else enterFullscreen()
    }
}
