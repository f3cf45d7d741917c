package com.dorrotra.desktop

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.delay
import java.awt.Color
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent

@Suppress("ktlint:standard:function-naming")
object MainWindow {
    internal val appWindow: @Composable ApplicationScope.() -> Unit =
        {
            val qa = System.getenv("FDS_QA_XTREAM") != null
            // Optional "WIDTHxHEIGHT" override; ignored unless it parses to exactly two numbers.
            val qaSize =
                System.getenv("FDS_QA_SIZE")
                    ?.split('x')
                    ?.mapNotNull { it.trim().toIntOrNull() }
                    ?.takeIf { it.size == 2 }
            val placement = if (qa) WindowPlacement.Floating else WindowPlacement.Maximized
            val size =
                if (qaSize != null) {
                    // "1024x600" gives a 1024 by 600 dp window; "1024x" yields one number and
                    // falls back to the default.
                    DpSize(qaSize[0].dp, qaSize[1].dp)
                } else {
                    DpSize(1280.dp, 760.dp)
                }
            val state =
                rememberWindowState(
                    placement = placement,
                    position = WindowPosition(Alignment.Center),
                    size = size,
                )
            val icon = painterResource("art/fds-logo.png")
            Window(
                onCloseRequest = {
                    Downloads.pauseAll()
                    exitApplication()
                },
                state = state,
                title = "FDS IPTV Player",
                icon = icon,
                focusable = !qa,
            ) {
                windowContent(state, qa)
            }
        }

    internal val checkingAccess: @Composable () -> Unit =
        {
            Loading()
        }

    /**
     * Register the key dispatcher for as long as the effect is active, and remove it on dispose.
     * Keys not handled here are passed on to [PlayerKeys.handler] when one is registered.
     */
    private fun registerKeyDispatcher(
        window: FrameWindowScope,
        disposableEffectScope: DisposableEffectScope,
    ): DisposableEffectResult = with(disposableEffectScope) {
        val dispatcher = KeyEventDispatcher { e ->
            // The dispatcher is application-wide, so only service key presses while this window is
            // the active one.
            if (e.id != KeyEvent.KEY_PRESSED || !window.window.isActive) {
                // Returning false leaves key releases, typed events and keys for inactive windows
                // to normal AWT dispatch.
                return@KeyEventDispatcher false
            }
            // F11 is checked before the player handler, so it always toggles and is never passed
            // to a registered handler.
            if (e.keyCode == KeyEvent.VK_F11) {
                WindowControl.toggle()
                return@KeyEventDispatcher true
            }
            // With a handler registered, Esc is left to that handler even in fullscreen.
            if (e.keyCode == KeyEvent.VK_ESCAPE && WindowControl.isFullscreen() && PlayerKeys.handler == null) {
                // Esc with no player key handler registered: leave fullscreen.
                WindowControl.exitFullscreen()
                return@KeyEventDispatcher true
            }

            // A null handler yields false, so the key goes on to normal focus-owner dispatch; a
            // handler returning true consumes it.
            PlayerKeys.handler?.invoke(e.keyCode) ?: false
        }
        val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        focusManager.addKeyEventDispatcher(dispatcher)
        onDispose { focusManager.removeKeyEventDispatcher(dispatcher) }
    }

    /**
     * The window body.
     */
    @Composable
    private fun FrameWindowScope.windowContent(
        windowState: WindowState,
        qa: Boolean,
    ) {
        // Hand the live WindowState to WindowControl, so it can change the placement.
        WindowControl.state = windowState

        LaunchedEffect(Unit) {
            window.background = Color.BLACK
            window.contentPane.background = Color.BLACK
            // In QA, keep the window behind others.
            if (qa) window.toBack()
            Perf.note("renderApi=${window.renderApi}")
        }

        // Keyed on Unit, so the dispatcher is added once while this content is composed and
        // removed when it leaves.
        DisposableEffect(Unit) {
            registerKeyDispatcher(this@windowContent, this)
        }

        // After every placement change, bring the window to the front and give focus back to it.
        val placement = windowState.placement
        // Keyed on placement, so each change restarts this effect; a change within the 250 ms
        // delay cancels the pending run, and only the last placement raises the window.
        LaunchedEffect(placement) {
            // QA windows are not focusable and are sent to the back, so they are never raised or
            // focused here.
            if (qa) return@LaunchedEffect
            delay(250)
            window.toFront()
            // Prefer the remembered focus owner and fall back to the window when there is none.
            val owner = window.mostRecentFocusOwner ?: window
            owner.requestFocus()
        }

        // Theme motion is turned off while the window is minimized.
        CompositionLocalProvider(LocalThemeMotion provides !windowState.isMinimized) {
            FdsTheme { App(windowState) }
        }
    }

    @Composable
    private fun Loading() {
        // Shown while the access check is still running.
        Logo(110)
        Gap(22)
        CircularProgressIndicator(color = gold)
        Gap(12)
        Text("Checking your access…", color = muted)
    }
}
