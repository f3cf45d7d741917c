/*
 * Draws one theme preset as a lazy-grid cell. The grid calls this object with an index, and it
 * takes that preset from its list and shows it in a clickable hover card.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class SettingsScreenThemeItem(
    private val items: List<ThemePreset>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val t = items[index]
        // Matches only while festival is NONE, so any active festival deselects every theme.
        val selected = AppSettings.theme == t && AppSettings.festival == FestivalTheme.NONE
        // The click handler is remembered per preset, so recompositions reuse it unless the preset
        // at this index changes.
        HoverCard(
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(t) { SettingsScreenThemeClick(t) },
            content = SettingsScreenThemeContent(t, selected)
        )
    }
}
