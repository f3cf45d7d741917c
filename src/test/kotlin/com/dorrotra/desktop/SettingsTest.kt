package com.dorrotra.desktop

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SettingsTest {
    @Test
    fun themesAndFestivalsSetPaletteAndArtAndAreStored() {
        freshData()
        SettingsScreenThemeClick(ThemePreset.PANTHER_BLACK)()
        val panther = ThemePreset.PANTHER_BLACK
        assertEquals(Palette(panther.accent, panther.ink, panther.panel), AppSettings.palette)
        assertEquals(panther.accent, gold)
        assertEquals("art/intro_poster.jpg", AppSettings.heroArt)

        // A festival wins over the preset, which stays chosen underneath.
        val f = FestivalTheme.HALLOWEEN
        SettingsScreenFestivalClick(f)()
        assertEquals(Palette(f.accent, f.ink, f.panel), AppSettings.palette)
        assertEquals(f.art, AppSettings.heroArt)
        assertEquals(panther, AppSettings.theme)

        // Choosing a preset clears the festival.
        SettingsScreenThemeClick(ThemePreset.MODERN)()
        assertEquals(FestivalTheme.NONE, AppSettings.festival)
        assertEquals(ThemePreset.MODERN.accent, gold)
        assertEquals("art/intro_poster.jpg", AppSettings.heroArt)

        SettingsScreenFestivalClick(FestivalTheme.CHRISTMAS)()
        AppSettings.updateIntroSound(false)
        // What a restarted app reads: the document as stored on disk.
        val stored = SecureDoc("settings")
        assertEquals("MODERN", stored.string("theme"))
        assertEquals("CHRISTMAS", stored.string("festival"))
        assertFalse(stored.bool("intro_sound", true))

        // The switch off: the intro is skipped, its clip never even extracted.
        IntroSound.play()
        assertTrue(IntroSound.settled)
        assertFalse(File(AppDirs.data, "intro.aac").exists())
    }
}
