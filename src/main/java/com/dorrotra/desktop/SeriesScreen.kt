/*
 * Loads the episode list for one series through the model's catalog. Until it arrives, the screen
 * shows a spinner, or an error with a retry button. Once loaded, it shows the cover, plot, a chip
 * for each season and the episodes of the selected season. It starts on the season of the episode
 * last recorded in this profile's progress for the series.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun SeriesScreen(model: AppModel, entry: MediaEntry, back: Screen) {
    var info by remember(entry) { mutableStateOf<SeriesInfo?>(null) }
    var error by remember(entry) { mutableStateOf<String?>(null) }
    var attempt by remember(entry) { mutableStateOf(0) }
    // Keyed on entry and attempt, so pressing "Try again" increments attempt and runs the load
    // again. The error is cleared first so the spinner shows while retrying.
    LaunchedEffect(entry, attempt) {
        error = null
        // With no catalog, error() throws, and the message goes through model.friendly like any
        // other failure.
        runCatching { model.catalog?.seriesInfo(entry) ?: error("Open a playlist first.") }
            .onSuccess { info = it }.onFailure { error = model.friendly(it) }
    }
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        GhostButton("Back") { model.screen = back }
        Gap(12)
        val i = info
        if (i == null) {
            SectionTitle("SERIES", entry.title)
            Gap(16)
            val e = error
            if (e == null) Spinner() else {
                Notice(e, "EPISODES UNAVAILABLE"); Gap(10)
                GoldButton("Try again") { attempt++ }
            }
            // Column is inline, so this return leaves SeriesScreen itself and skips the rest of
            // the layout until info arrives.
            return
        }
        // Maps each stored URL to its saved position and duration; if a URL appears twice, the
        // later record wins.
        val progress = Library.progress(model.profile).associate { it.optString("url") to (it.optLong("pos") to it.optLong("dur")) }
        val all = i.seasons.flatMap { it.episodes }
        // Takes the first progress record tagged with this series' id. resume is the episode with
        // that record's URL, or null if none matches.
        val last = Library.progress(model.profile).firstOrNull { it.optString("series_id") == entry.id }?.optString("url")
        val resume = all.firstOrNull { it.streamUrl == last }
        // Remembered per loaded info. The starting season is the resumed episode's season, or else
        // the first season, or null when there are none.
        var season by remember(i) { mutableStateOf(resume?.seasonNumber ?: i.seasons.firstOrNull()?.number) }
        Row {
            RemoteImage(i.cover, Modifier.size(150.dp, 225.dp).clip(RoundedCornerShape(12.dp)))
            Gap(width = 20)
            Column {
                SectionTitle("SERIES", entry.title)
                Gap(8)
                Text(i.plot, color = muted, maxLines = 6)
                Gap(12)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (s in i.seasons) {
                        FilterChip(
                            selected = s.number == season, onClick = { season = s.number },
                            label = { Text("Season ${s.number}") },
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = gold, selectedLabelColor = Color.Black, labelColor = Color.White),
                        )
                    }
                }
            }
        }
        Gap(16)
        if (i.seasons.isEmpty()) Text("This series has no episodes yet.", color = muted)
        // A null or unknown season gives an empty list rather than failing.
        val episodes = i.seasons.firstOrNull { it.number == season }?.episodes.orEmpty()
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // EpisodeItem returns an item lambda, which is invoked with this item scope and the
            // index.
            items(episodes.size) { i -> EpisodeItem(episodes, model, resume, progress, episodes)(this, i) }
        }
    }
}
