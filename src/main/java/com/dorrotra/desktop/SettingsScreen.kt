/*
 * Builds the settings page as one scrolling adaptive grid, with full-width header and section rows
 * above a card for each theme preset and each festival theme, and a full-width active-look card at
 * the end. Each card click writes the choice through AppSettings.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SettingsScreen() {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(250.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(30.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // maxLineSpan makes this row fill the whole line whatever the column count.
        item(span = { GridItemSpan(maxLineSpan) }) { ThemeSettingsHeader() }
        item(span = { GridItemSpan(maxLineSpan) }) {
            Heading(
                title = "THEME",
                sub = "Choose your preferred appearance. Auto syncs with your device theme."
            )
        }
        items(ThemePreset.entries) { t ->
            ThemePresetCard(t, onClick = {
                AppSettings.updateTheme(t)
                // Choosing a base theme clears any active festival.
                AppSettings.updateFestival(FestivalTheme.NONE)
            })
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            Heading(
                title = "FESTIVAL THEMES",
                sub = "Turn this on for a fun occasion look, or keep it off for the clean MODERN storefront."
            )
        }
        // entries includes NONE, so it gets a card too, and picking it leaves the base preset
        // unchanged.
        items(FestivalTheme.entries) { f ->
            FestivalThemeCard(f, onClick = {
                AppSettings.updateFestival(f)
            })
        }
        // The summary card spans the full width and closes the grid.
        item(span = { GridItemSpan(maxLineSpan) }) { ActiveLookCard() }
    }
}

@Composable
internal fun Heading(title: String, sub: String) {
    Column {
        // The bold, spaced title sits above a muted subtitle of the same size.
        Text(title, color = gold, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 1.8.sp)
        Text(sub, color = muted, fontSize = 13.sp)
    }
}
