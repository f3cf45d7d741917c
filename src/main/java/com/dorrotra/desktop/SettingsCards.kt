/*
 * Holds the settings pieces for look and sound: the intro sound switch, cards for theme presets
 * and festival themes, their click handlers and card faces, and a summary of the current look. All
 * of them read and write AppSettings directly. A preset card counts as selected only when no
 * festival is active, because choosing a preset also clears the festival. Choosing a festival
 * leaves the base theme in place under it.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ThemeSettingsHeader() {
    Column {
        SectionTitle("SETTINGS", "Look & sound")
        Gap(12)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The switch shows AppSettings.introSound and writes changes only through
            // updateIntroSound.
            Switch(
                checked = AppSettings.introSound, onCheckedChange = { AppSettings.updateIntroSound(it) },
                colors = SwitchDefaults.colors(checkedTrackColor = gold, checkedThumbColor = Color.Black),
            )
            Gap(width = 12)
            Text("Play the intro sound at start", color = Color.White)
        }
    }
}

@Composable
fun ThemePresetCard(t: ThemePreset, onClick: () -> Unit) {
    // Both conditions are needed: while a festival is active, no preset card shows as selected,
    // even the base theme under it.
    val selected = AppSettings.theme == t && AppSettings.festival == FestivalTheme.NONE
    // The arguments are modifier, click handler and card content, in that order.
    HoverCard(Modifier.fillMaxWidth(), onClick, SettingsScreenThemeContent(t, selected))
}

@Composable
fun FestivalThemeCard(f: FestivalTheme, onClick: () -> Unit) {
    HoverCard(Modifier.fillMaxWidth(), onClick, SettingsScreenFestivalContent(f, AppSettings.festival == f))
}

internal class SettingsScreenThemeClick(private val t: ThemePreset) : () -> Unit {
    override fun invoke() {
        AppSettings.updateTheme(t)
        // Choosing a base theme clears any active festival.
        AppSettings.updateFestival(FestivalTheme.NONE)
    }
}

/**
 * Changes only the festival and keeps the base theme, which is why ActiveLookCard can show one
 * over the other.
 */
internal class SettingsScreenFestivalClick(private val f: FestivalTheme) : () -> Unit {
    override fun invoke() = AppSettings.updateFestival(f)
}

/** A theme card's face: its three colours, name and blurb. */
internal fun SettingsScreenThemeContent(t: ThemePreset, selected: Boolean): @Composable () -> Unit = {
    Column(Modifier.padding(14.dp)) {
        // Each colour is a 26 dp circle followed by a 6 dp gap; a check icon follows the swatches
        // when the card is selected.
        Row(verticalAlignment = Alignment.CenterVertically) {
            for (c in listOf(t.ink, t.panel, t.accent)) {
                Box(Modifier.size(26.dp).background(c, CircleShape)); Gap(width = 6)
            }
            if (selected) { Gap(width = 8); Icon(Icons.Default.CheckCircle, "Selected", tint = gold) }
        }
        Gap(10)
        Text(t.title, color = if (selected) gold else Color.White, fontWeight = FontWeight.Black)
        Text(t.blurb, color = muted, fontSize = 12.sp)
    }
}

/**
 * Festival card faces are drawn entirely by ThemeTile.
 */
internal fun SettingsScreenFestivalContent(f: FestivalTheme, selected: Boolean): @Composable () -> Unit = { ThemeTile(f, selected) }

/** What the app looks like now: the base theme and the festival over it. */
@Composable
fun ActiveLookCard() {
    // Read once, so the heading and the check against NONE use the same value.
    val festival = AppSettings.festival
    Column(Modifier.fillMaxWidth().background(panel, RoundedCornerShape(14.dp)).padding(18.dp)) {
        Text("ACTIVE LOOK", color = gold, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
        Gap(6)
        // With no festival, only the theme title shows. Otherwise, a festival titled A over a
        // theme titled B reads "A over B".
        Text(
            if (festival == FestivalTheme.NONE) AppSettings.theme.title else "${festival.title} over ${AppSettings.theme.title}",
            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
        )
        Gap(8)
        FestivalNameplate()
    }
}
