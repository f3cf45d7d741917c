/*
 * Stores theme and festival names that match no current value, then checks that AppSettings falls
 * back to the classic preset, no festival, the classic palette and the default hero art, yet still
 * reads the intro-sound switch.
 */
package com.dorrotra.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class SettingsStoredTest {
    @Test
    fun unknownStoredNamesFallBackAndTheIntroSwitchIsRead() {
        freshData()
        // Names that no longer exist, left by another version.
        SecureDoc("settings").edit { it.put("theme", "AUTO").put("festival", "DIWALI").put("intro_sound", false) }
        assertEquals(ThemePreset.CLASSIC, AppSettings.theme)
        assertEquals(FestivalTheme.NONE, AppSettings.festival)
        val c = ThemePreset.CLASSIC
        assertEquals(Palette(c.accent, c.ink, c.panel), AppSettings.palette)
        assertEquals("art/intro_poster.jpg", AppSettings.heroArt)
        assertFalse(AppSettings.introSound)
    }
}
