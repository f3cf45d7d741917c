/*
 * Renders one saved download as a card inside a lazy list. The card holds the title, a profile and
 * episode line, an action button chosen by download state plus a delete button, a status line with
 * byte sizes, an optional progress bar and an optional message. The class keeps the item list, the
 * model and the shared deleteTarget state. The list calls invoke with its scope and an index, and
 * invoke builds the card from the item at that index.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DownloadsItemContent(
    val items: List<SavedDownload>,
    val model: AppModel,
    private val deleteTarget: MutableState<SavedDownload?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        val item = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(panel, RoundedCornerShape(16.dp))
                .border(1.dp, gold.copy(alpha = .22f), RoundedCornerShape(16.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Download, null, Modifier.size(30.dp), tint = gold)
                Spacer(Modifier.width(16.dp))
                // With weight(1f), the text column takes the width left over, so the buttons stay
                // at the right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        item.entry.title,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The episode part exists only when seasonNumber is set. For example, season 2
                    // and episode 5 give "S2 E5"; otherwise the part is an empty string.
                    val episode = item.entry.seasonNumber?.let { "S$it E${item.entry.episodeNumber}" }.orEmpty()
                    // Blank parts are filtered out, so no dangling " · " separator appears, and
                    // with no profile and no episode the line is empty.
                    Text(
                        (listOf(item.profileName, episode).filter { it.isNotBlank() }).joinToString(" · "),
                        color = muted,
                        fontSize = 12.sp,
                    )
                }
                // COMPLETE gets Play, while QUEUED and DOWNLOADING get Pause. PAUSED and FAILED
                // both use the resume action, and only the label differs ("Retry" for FAILED).
                // Each click handler is remembered, so it is rebuilt only when its keys change.
                if (item.state == DownloadState.COMPLETE) {
                    GoldButton("Play", icon = Icons.Default.PlayArrow, click = remember(model, item) { PlayDownloadAction(model, item) })
                } else if (item.state in listOf(DownloadState.QUEUED, DownloadState.DOWNLOADING)) {
                    GhostButton("Pause", click = remember(item) { PauseDownloadAction(item) })
                } else {
                    GhostButton(if (item.state == DownloadState.FAILED) "Retry" else "Resume", click = remember(item) { ResumeDownloadAction(item) })
                }
                Spacer(Modifier.width(8.dp))
                GhostButton("Delete", click = remember(item) { DeleteDownloadAction(item, deleteTarget) })
            }
            Gap(10)
            // Worked example: 250 of 1000 bytes gives 25. A total of 0 or less gives 0, bytes
            // beyond the total clamp to 100, and toInt truncates, so 99.9 shows as 99.
            val percent = if (item.total > 0) ((item.bytes.toDouble() * 100.0 / item.total.toDouble()).coerceIn(0.0, 100.0)).toInt() else 0
            // This when is an expression, so it must cover every state, and a new DownloadState
            // value would not compile until it is handled here.
            val state = when (item.state) {
                DownloadState.QUEUED -> "Queued"
                DownloadState.DOWNLOADING -> "Downloading $percent%"
                DownloadState.PAUSED -> "Paused"
                DownloadState.FAILED -> "Needs retry"
                DownloadState.COMPLETE -> "Ready offline"
            }
            // When the total is unknown (0 or less), only the downloaded size is shown, with no "
            // / total".
            val size = downloadSize(item.bytes) + if (item.total > 0) " / ${downloadSize(item.total)}" else ""
            Text("$state · $size", color = if (item.state == DownloadState.FAILED) danger else gold, fontSize = 13.sp)
            // The bar is hidden for finished downloads and for downloads whose total is unknown,
            // since the percent would just be 0.
            if (item.state != DownloadState.COMPLETE && item.total > 0) {
                Gap(8)
                LinearProgressIndicator(
                    progress = remember(percent) { PercentFraction(percent) },
                    modifier = Modifier.fillMaxWidth(),
                    color = gold,
                    trackColor = panelHi,
                )
            }
            // The message line and its gap appear only for a non-blank message.
            if (item.message.isNotBlank()) {
                Gap(8)
                Text(item.message, color = muted, fontSize = 12.sp)
            }
        }
    }
}
