/*
 * Renders the offline library and the per-title download button, both reading the shared Downloads
 * object and sending user actions back to it or to AppModel. DownloadAction looks up the saved
 * record for the current profile and entry, shows a spinner while that record is queued or
 * downloading, and either starts a download through model.download or switches model.screen to the
 * downloads list. DownloadsScreen lists every item in Downloads.items and picks each row's label,
 * status line and buttons from its DownloadState, routing taps to play, resume, pause or delete. A
 * completed item is removed only after the confirmation dialog driven by deleteTarget, and
 * downloadSize formats the byte counts shown in the status line.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date

@Composable
fun DownloadAction(model: AppModel, entry: MediaEntry) {
    // Only movies and series with a non-blank stream URL get the button; for any other entry the
    // composable emits nothing, so callers may pass any entry.
    if (entry.kind !in setOf(MediaKind.MOVIE, MediaKind.SERIES) || entry.streamUrl.isBlank()) return
    // The record is matched by the id that Downloads.id derives from model.profile and the entry,
    // and firstOrNull yields null when no such record exists.
    val saved = Downloads.items.firstOrNull { it.id == Downloads.id(model.profile, entry) }
    // When saved is null both comparisons are false, so busy is false and the icon branch is
    // taken.
    val busy = saved?.state == DownloadState.QUEUED || saved?.state == DownloadState.DOWNLOADING
    // Any existing record, whether complete, paused, failed or in progress, sends the user to the
    // Downloads screen instead of starting a second download; only an unsaved entry calls
    // model.download.
    IconButton(onClick = { if (saved != null) model.screen = Screen.Downloads else model.download(entry) }) {
        if (busy) {
            CircularProgressIndicator(
                strokeWidth = 2.dp,
                modifier = Modifier.size(22.dp),
                color = gold
            )
        } else {
            // A COMPLETE record shows the check mark, while PAUSED and FAILED records keep the
            // download icon but describe it as "Open Downloads", because tapping it navigates
            // rather than downloads.
            Icon(
                if (saved?.state == DownloadState.COMPLETE) Icons.Filled.CheckCircle else Icons.Filled.Download,
                contentDescription = if (saved == null) "Download for offline viewing" else "Open Downloads",
                tint = gold
            )
        }
    }
}

@Composable
fun DownloadsScreen(model: AppModel) {
    val items = Downloads.items
    // remember keeps the pending removal across recompositions; a null value means no dialog is
    // shown.
    val deleteTarget = remember { mutableStateOf<SavedDownload?>(null) }

    Column(Modifier.fillMaxSize().background(backdrop).padding(28.dp)) {
        SectionTitle("OFFLINE LIBRARY", "My Downloads")
        Gap(8)
        Text(
            "Encrypted on this PC · Play inside Acme Media App",
            color = muted
        )
        Text(
            "Downloads continue while the app is open or minimized. Closing the app pauses them; use Resume after reopening.",
            color = muted,
            fontSize = 12.sp
        )
        Gap(18)
        // The notice stays on screen until clearNotice is called, and the Dismiss button is the
        // only way to clear it here.
        Downloads.notice?.let { message ->
            Notice(message, "DOWNLOAD NOTICE")
            TextButton(onClick = { Downloads.clearNotice() }) { Text("Dismiss") }
        }
        // The empty message sits above the LazyColumn, which is still composed but has no rows.
        if (items.isEmpty()) {
            Text(
                "No downloads yet. Use the download icon on a movie, episode or player.",
                color = Color.White
            )
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keying rows by item.id keeps each row's identity stable when items are added,
            // removed or reordered.
            items(items, key = { it.id }) { item ->
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(22.dp))
                        .background(panel)
                        .clickable {
                            // The row tap mirrors the label chosen below: COMPLETE plays, FAILED
                            // and PAUSED both resume, and QUEUED or DOWNLOADING ignore the tap.
                            when (item.state) {
                                DownloadState.COMPLETE -> model.playDownload(item)
                                DownloadState.FAILED -> Downloads.resume(item.id)
                                DownloadState.PAUSED -> Downloads.resume(item.id)
                                DownloadState.QUEUED, DownloadState.DOWNLOADING -> Unit
                            }
                        }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RemoteImage(
                        item.entry.imageUrl,
                        Modifier.width(104.dp).height(66.dp)
                    )
                    Gap(width = 16)
                    Column(Modifier.weight(1f)) {
                        Text(
                            item.entry.title,
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            when {
                                // Date.toString() starts with the weekday, month and day, so
                                // take(10) keeps those and drops the time, zone and year.
                                item.state == DownloadState.COMPLETE -> "${downloadSize(item.bytes)} · ${Date(item.completed).toString().take(10)}"
                                item.state == DownloadState.FAILED -> item.message.ifBlank { "Download failed" }
                                item.state == DownloadState.PAUSED -> "Paused · ${downloadSize(item.bytes)}"
                                // A percentage is shown only when the total size is known;
                                // progress 0.437 gives "43%" because toInt truncates, and an
                                // unknown total falls through to the plain "Downloading" line.
                                item.total > 0 -> "Downloading ${(item.progress * 100).toInt()}% · ${downloadSize(item.bytes)}"
                                else -> "Downloading · ${downloadSize(item.bytes)}"
                            },
                            color = muted
                        )
                        // Completed rows get no progress bar and no pause or resume button.
                        if (item.state != DownloadState.COMPLETE) {
                            Gap(10)
                            // An unknown total draws an empty bar rather than using progress,
                            // which has no meaningful fraction without a total.
                            LinearProgressIndicator(
                                progress = if (item.total > 0) item.progress.toFloat() else 0f,
                                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)),
                                color = gold,
                                trackColor = Color.White.copy(alpha = .14f)
                            )
                            // Pausing is offered for queued items as well as running ones.
                            if (
                                item.state == DownloadState.DOWNLOADING ||
                                item.state == DownloadState.QUEUED
                            ) {
                                Gap(8)
                                TextButton(onClick = {
                                    Downloads.pause(item.id)
                                }) {
                                    Text("Keep progress & close safely")
                                }
                            }
                            // FAILED items get no button here; they are retried by tapping the
                            // row.
                            if (item.state == DownloadState.PAUSED) {
                                Gap(8)
                                TextButton(onClick = {
                                    Downloads.resume(item.id)
                                }) {
                                    Text("Resume download")
                                }
                            }
                        }
                    }
                    // Only this label tells the user what a row tap will do.
                    Text(
                        when (item.state) {
                            DownloadState.COMPLETE -> "Play"
                            DownloadState.FAILED -> "Retry"
                            DownloadState.PAUSED -> "Resume"
                            DownloadState.QUEUED, DownloadState.DOWNLOADING -> "Downloading…"
                        },
                        color = gold,
                        fontWeight = FontWeight.Black
                    )
                    Gap(width = 18)
                    // Only completed downloads ask for confirmation before removal. Unfinished
                    // ones are cleaned up at once, with no dialog; a running one is paused first
                    // and cleaned up on the next tap.
                    IconButton(
                        onClick = {
                            if (item.state == DownloadState.COMPLETE) deleteTarget.value = item
                            else Downloads.delete(item.id)
                        }
                    ) {
                        // The description and tint distinguish removing a finished file from
                        // stopping an unfinished one.
                        Icon(
                            Icons.Filled.Delete,
                            if (item.state == DownloadState.COMPLETE) "Remove download" else "Stop download and clean partial file",
                            tint = if (item.state == DownloadState.COMPLETE) Color.White else muted
                        )
                    }
                }
            }
        }
    }

    // The dialog sits outside the Column so it overlays the whole screen, and it holds the item
    // captured at tap time, so Remove deletes that id even if the list changes meanwhile; Remove,
    // Cancel and an outside dismissal all reset deleteTarget to null.
    deleteTarget.value?.let { item ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            confirmButton = {
                TextButton(onClick = {
                    Downloads.delete(item.id)
                    deleteTarget.value = null
                }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget.value = null }) { Text("Cancel") }
            },
            title = { Text("Delete downloaded file?") },
            text = {
                Text(
                    "Remove ${item.entry.title} from this PC's offline library?"
                )
            }
        )
    }
}

/**
 * The cut-off is 2^30 bytes and units are binary: 1_610_612_736 bytes gives "1.50 GB", and
 * 524_288_000 bytes gives "500.0 MB". format uses the default locale, so the decimal separator may
 * be a comma.
 */
internal fun downloadSize(bytes: Long): String = if (bytes >= 1_073_741_824L) {
    "%.2f GB".format(bytes / 1_073_741_824.0)
} else {
    "%.1f MB".format(bytes / 1_048_576.0)
}
