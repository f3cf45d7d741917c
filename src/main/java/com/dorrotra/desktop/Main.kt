/*
 * Runs the desktop Compose app: the application window calls the root App composable. App creates
 * one AppModel per composition and shows a splash screen first. It then chooses content by license
 * state, and only in the Allowed state by the model's current screen. Player, Profiles and Login
 * fill the whole window, while every other screen is wrapped in Shell.
 */
package com.dorrotra.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import kotlinx.coroutines.delay

fun main() = runApp()

private fun runApp() = application { MainWindow.appWindow(this) }

@Composable
fun App(window: WindowState) {
    val scope = rememberCoroutineScope()
    // remember keeps one model for this composition, so start() runs once instead of on every
    // recomposition; the model shares the composition's coroutine scope.
    val model = remember { AppModel(scope).also { it.start() } }
    val screen = model.screen
    // Leave real fullscreen whenever we leave the player.
    LaunchedEffect(screen) {
        // The effect restarts each time screen changes and reads the current screen, so fullscreen
        // is exited on any move to a non-player screen.
        if (model.screen !is Screen.Player) WindowControl.exitFullscreen()
    }
    // The splash is skipped whenever the FDS_QA_XTREAM environment variable is set to any value.
    var splash by remember { mutableStateOf(System.getenv("FDS_QA_XTREAM") == null) }
    if (splash) {
        Splash { splash = false }
        // Returning early stops license and screen content from composing until the splash
        // finishes, though the model has already started.
        return
    }

    // License state is checked before any screen, so the model's screen is ignored until access is
    // Allowed.
    when (val l = model.license) {
        LicenseState.Checking -> Centered(MainWindow.checkingAccess)
        is LicenseState.Locked -> LockedScreen(model, l)
        is LicenseState.Maintenance -> Centered {
            Logo(96); Gap(18)
            Notice(l.message, "MAINTENANCE"); Gap(16)
            GoldButton("Check again") { model.checkLicense() }
        }
        is LicenseState.Error -> Centered {
            Logo(96); Gap(18)
            Notice(l.message, "NO CONNECTION"); Gap(16)
            GoldButton("Try again") { model.checkLicense() }
        }
        is LicenseState.Allowed -> when (val s = model.screen) {
            is Screen.Player -> PlayerScreen(model, s, window)
            Screen.Profiles -> ProfilesScreen(model)
            Screen.Login -> LoginScreen(model)
            else -> Shell(model) {
                when (s) {
                    Screen.Home -> HomeScreen(model)
                    is Screen.Browse -> BrowseScreen(model, s.kind)
                    is Screen.Series -> SeriesScreen(model, s.entry, s.back)
                    Screen.Downloads -> DownloadsScreen(model)
                    Screen.Account -> AccountScreen(model)
                    Screen.Settings -> SettingsScreen()
                    else -> Unit
                }
            }
        }
    }
}

/** Brand splash: the intro poster zooms in to a soft reveal while the
 *  intro sound plays. Tap anywhere to skip. */
@Composable
private fun Splash(onDone: () -> Unit) {
    // reveal goes from 0 to 1 and drives the poster's zoom from 1.04 down to 1.0 and its alpha
    // from 0.72 up to 1.0; at 0.5 this gives scale 1.02 and alpha 0.86.
    val reveal = remember { Animatable(0f) }
    val impact = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        delay(180)
        reveal.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
        // impact jumps to 1 and then decays over 420ms, so the white flash peaks at alpha 0.12
        // just after the reveal ends.
        impact.snapTo(1f); impact.animateTo(0f, tween(420))
    }
    // Play on a plain background thread so the effect is never blocked,
    // then hold and fade the intro sound out before the app appears.
    LaunchedEffect(Unit) {
        Thread { IntroSound.play() }.start()
        // Wait up to 2.5s for the intro sound to settle.
        var waited = 0
        // This polls every 50ms for at most 2500ms and then holds a fixed 3600ms, so the splash
        // closes by itself after at most about 6.1 seconds.
        while (!IntroSound.settled && waited < 2500) { delay(50); waited += 50 }
        delay(3600)
        IntroSound.fadeOut(); onDone()
    }
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .clickable { IntroSound.fadeOut(); onDone() },
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource("art/intro_poster.jpg"),
            contentDescription = "FDS IPTV Player",
            modifier = Modifier.fillMaxSize()
                .scale(1.04f - 0.04f * reveal.value)
                .alpha(0.72f + 0.28f * reveal.value),
            contentScale = ContentScale.Crop,
        )
        // Edge vignette for depth.
        androidx.compose.foundation.layout.Box(
            Modifier.fillMaxSize().background(
                Brush.radialGradient(
                    listOf(Color.Transparent, Color.Black.copy(alpha = 0.14f)),
                ),
            ),
        )
        // A short white flash.
        androidx.compose.foundation.layout.Box(
            Modifier.fillMaxSize().background(Color.White.copy(alpha = impact.value * 0.12f)),
        )
    }
}

@Composable
internal fun Centered(content: @Composable () -> Unit) {
    // Fills the window with the backdrop and centres a column of at most 560dp, padded by 30dp.
    Box(Modifier.fillMaxSize().background(backdrop), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 560.dp).padding(30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            content()
        }
    }
}
