/*
 * Reusable composables that draw media entries as posters, channel tiles, resume cards, category
 * rows and episode rows. Every clickable card is wrapped in HoverCard with the caller's onClick.
 * Artwork comes from RemoteImage, with TitlePlaceholder drawn as its fallback. FavoriteStar reads
 * favourite status through model.favoriteKey and toggles it through the model. clock turns
 * millisecond positions into the time text shown on resume cards.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The star's state is read from model.favorites on each composition, so it follows toggles made
 * from any screen.
 */
@Composable
private fun FavoriteStar(model: AppModel, e: MediaEntry, modifier: Modifier = Modifier) {
    val on = model.favoriteKey(e) in model.favorites
    IconButton(onClick = { model.toggleFavorite(e) }, modifier = modifier) {
        Icon(if (on) Icons.Filled.Star else Icons.Filled.StarBorder, if (on) "Remove favourite" else "Add favourite", tint = gold)
    }
}

/** The entry's title on a plain panel, shown until or instead of its artwork. */
@Composable
private fun TitlePlaceholder(title: String) {
    // Passed as the RemoteImage fallback, so it fills the artwork box whenever no image is drawn.
    Box(Modifier.fillMaxSize().background(panelHi).padding(8.dp), contentAlignment = Alignment.Center) {
        Text(title, color = muted, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Artwork is held to a 2:3 box, so posters line up in a grid even when images have other shapes.
 */
@Composable
fun PosterCard(model: AppModel, e: MediaEntry, onClick: () -> Unit) {
    HoverCard(Modifier.fillMaxWidth(), onClick) {
        Column {
            Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f)) {
                RemoteImage(e.imageUrl, Modifier.fillMaxSize()) { TitlePlaceholder(e.title) }
                // The download and favourite buttons share a translucent black tab in the
                // top-right corner, rounded only at its bottom-start corner.
                Row(Modifier.align(Alignment.TopEnd).background(Color.Black.copy(alpha = .55f), RoundedCornerShape(bottomStart = 10.dp))) {
                    DownloadAction(model, e)
                    FavoriteStar(model, e)
                }
            }
            Column(Modifier.padding(10.dp)) {
                Text(e.title, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The rating is kept only if it parses as a number above 0, and blank parts are
                // dropped before joining. For example, "Drama" and "7.2" give "Drama · ★ 7.2"; a
                // rating of "0" or "N/A" leaves just "Drama".
                Text(listOf(e.category, e.rating.takeIf { (it.toDoubleOrNull() ?: 0.0) > 0 }?.let { "★ $it" }.orEmpty())
                    .filter { it.isNotBlank() }.joinToString(" · "), color = muted, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

/**
 * A compact row card: a 56 dp logo, a title of up to two lines with its category, and the
 * favourite star.
 */
@Composable
fun ChannelCard(model: AppModel, e: MediaEntry, onClick: () -> Unit) {
    HoverCard(Modifier.fillMaxWidth(), onClick) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(56.dp).clip(RoundedCornerShape(10.dp))) {
                // Fit shows the whole logo inside the square instead of cropping it; the fallback
                // shows the first two characters of the title.
                RemoteImage(e.imageUrl, Modifier.fillMaxSize(), ContentScale.Fit) { TitlePlaceholder(e.title.take(2)) }
            }
            Gap(width = 12)
            Column(Modifier.weight(1f)) {
                Text(e.title, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(e.category, color = muted, fontSize = 12.sp, maxLines = 1)
            }
            FavoriteStar(model, e)
        }
    }
}

/**
 * pos and dur are in milliseconds, the unit clock expects.
 */
@Composable
fun ContinueCard(e: MediaEntry, pos: Long, dur: Long, onClick: () -> Unit) {
    HoverCard(Modifier.width(260.dp), onClick) {
        Column {
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
                RemoteImage(e.imageUrl, Modifier.fillMaxSize()) { TitlePlaceholder(e.title) }
                Icon(Icons.Filled.PlayArrow, "Resume", Modifier.align(Alignment.Center).size(42.dp), tint = Color.White)
            }
            LinearProgressIndicator(
                progress = { if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f },
                modifier = Modifier.fillMaxWidth().height(4.dp), color = gold, trackColor = panelHi,
            )
            Column(Modifier.padding(10.dp)) {
                // The prefix is added only when seasonNumber is set; season 2 with episode 5 gives
                // "S2 E5 · ".
                val episode = e.seasonNumber?.let { "S$it E${e.episodeNumber} · " }.orEmpty()
                // The series title is preferred, falling back to the entry's own title when blank.
                Text(e.seriesTitle.ifBlank { e.title }, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("$episode${clock(pos)} of ${clock(dur)}", color = muted, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

/**
 * A null count hides the number entirely, while 0 is still shown.
 */
@Composable
fun CategoryRow(name: String, selected: Boolean, count: Int?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(if (selected) panelHi else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the name all the remaining width, so the count stays at the right edge
        // and long names are cut with an ellipsis.
        Text(name, color = if (selected) gold else Color.White, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (count != null) Text("$count", color = muted, fontSize = 12.sp)
    }
}

/**
 * prog is a (position, duration) pair; current marks the episode to highlight in gold as last
 * watched.
 */
@Composable
fun EpisodeRow(model: AppModel, ep: MediaEntry, current: Boolean, prog: Pair<Long, Long>?, onPlay: () -> Unit) {
    HoverCard(Modifier.fillMaxWidth(), onPlay) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(160.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp))) {
                RemoteImage(ep.imageUrl, Modifier.fillMaxSize()) { TitlePlaceholder("E${ep.episodeNumber}") }
            }
            Gap(width = 14)
            Column(Modifier.weight(1f)) {
                // A null episodeNumber leaves just ". " before the title.
                Text("${ep.episodeNumber ?: ""}. ${ep.title}", color = if (current) gold else Color.White, fontWeight = FontWeight.Bold)
                if (current) Text("LAST WATCHED", color = gold, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
                if (ep.plot.isNotBlank()) Text(ep.plot, color = muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The bar is drawn only when a positive duration is known, which also avoids a
                // division by zero.
                if (prog != null && prog.second > 0) {
                    Gap(6)
                    LinearProgressIndicator(
                        progress = { (prog.first.toFloat() / prog.second).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(), color = gold, trackColor = panelHi,
                    )
                }
            }
            DownloadAction(model, ep)
            Icon(Icons.Filled.PlayArrow, "Play", tint = gold)
        }
    }
}

/** Milliseconds as h:mm:ss or m:ss. */
fun clock(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
