/*
 * Draws one festival card for a lazy grid index. The card is marked selected when its festival is
 * the current AppSettings.festival, and clicking it makes that festival current.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class SettingsScreenFestivalItem(
    private val items: List<FestivalTheme>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // index must lie within items; an out-of-range index throws here.
        val f = items[index]
        val selected = AppSettings.festival == f
        // remember keyed on f reuses one click handler per festival across recompositions.
        HoverCard(
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(f) { SettingsScreenFestivalClick(f) },
            content = SettingsScreenFestivalContent(f, selected)
        )
    }
}
