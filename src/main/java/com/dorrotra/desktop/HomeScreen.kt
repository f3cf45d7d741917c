package com.dorrotra.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HomeScreen(model: AppModel) {
    // Read again once shown: a player left for Home saves its progress as it is disposed, after this first read.
    var cont by remember { mutableStateOf(model.continueWatching()) }
    LaunchedEffect(Unit) { cont = model.continueWatching() }
    LazyColumn(
        state = model.homeListState, modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item {
            Box(Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(20.dp))) {
                FestivalHeroArtwork(alpha = .75f)
                FestivalHeroAtmosphere()
                Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(backdrop, Color.Transparent))))
                FestivalNameplate(Modifier.align(Alignment.TopEnd).padding(16.dp))
                Column(Modifier.align(Alignment.BottomStart).padding(24.dp)) {
                    SectionTitle("WELCOME BACK", model.profile?.name ?: "FDS IPTV Player")
                    Gap(12)
                    Row {
                        GoldButton("Refresh playlist") { model.refresh() }
                        Gap(width = 10)
                        GhostButton("Switch playlist") { model.switchPlaylist() }
                    }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                for (kind in MediaKind.entries) {
                    HoverCard(Modifier.weight(1f), onClick = { model.openSection(kind) }) {
                        Column(Modifier.padding(16.dp)) {
                            Text(kind.label, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
                            Text(
                                when (val s = model.section(kind)) {
                                    LoadState.Idle -> "Open to load"
                                    LoadState.Loading -> "Loading…"
                                    is LoadState.Ready -> "${s.items.size} titles"
                                    is LoadState.Error -> s.message
                                },
                                color = if (model.section(kind) is LoadState.Error) danger else muted, fontSize = 12.sp, maxLines = 2,
                            )
                        }
                    }
                }
            }
        }
        if (cont.isNotEmpty()) item {
            Column {
                Heading("CONTINUE WATCHING", "Pick up where you left off.")
                Gap(10)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(cont.size) { i -> HomeContinueItem(cont, model)(this, i) }
                }
            }
        }
        for (kind in MediaKind.entries) {
            if ((model.section(kind) as? LoadState.Ready)?.items.isNullOrEmpty()) continue
            item { PosterRail("POPULAR · ${kind.label.uppercase()}", model, model.popular(kind, 20)) }
            item { PosterRail("RECENTLY ADDED · ${kind.label.uppercase()}", model, model.recentlyAdded(kind)) }
        }
    }
}

@Composable
private fun PosterRail(title: String, model: AppModel, entries: List<MediaEntry>) {
    Column {
        Text(title, color = gold, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 1.8.sp)
        Gap(10)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(entries) { e ->
                Box(Modifier.width(150.dp)) { PosterCard(model, e, remember(e, entries) { PosterRailAction(e, model, entries) }) }
            }
        }
    }
}
