/*
 * Holds the theme, festival and intro-sound choices as Compose state loaded from the "settings"
 * SecureDoc. Each update method sets the state and then writes the same value under its key, so
 * the UI recomposes and the choice persists.
 */
package com.dorrotra.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AppSettings {
    private val doc = SecureDoc("settings")
    /**
     * A missing key gives an empty name, valueOf throws, and runCatching falls back to CLASSIC;
     * festival falls back to NONE the same way.
     */
    var theme by mutableStateOf(
        runCatching { ThemePreset.valueOf(doc.string("theme") ?: "") }.getOrDefault(ThemePreset.CLASSIC)
    ); private set
    var festival by mutableStateOf(
        runCatching { FestivalTheme.valueOf(doc.string("festival") ?: "") }.getOrDefault(FestivalTheme.NONE)
    ); private set
    var introSound by mutableStateOf(doc.bool("intro_sound", true)); private set

    fun updateTheme(t: ThemePreset) { theme = t; doc.put("theme", t.name) }
    fun updateFestival(f: FestivalTheme) { festival = f; doc.put("festival", f.name) }
    fun updateIntroSound(on: Boolean) { introSound = on; doc.put("intro_sound", on) }

    /** Festival holiday slot overrides the user theme slot. */
    val palette: Palette get() {
        val f = if (festival != FestivalTheme.NONE) festival else null
        return if (f != null) Palette(f.accent, f.ink, f.panel)
        else Palette(theme.accent, theme.ink, theme.panel)
    }

    /**
     * If the current festival's art is null, the bundled intro poster path is used.
     */
    val heroArt: String get() = festival.art ?: "art/intro_poster.jpg"
}
