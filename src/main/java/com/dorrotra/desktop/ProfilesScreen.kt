/*
 * Shows the saved playlists as cards. Clicking a card opens that profile, and its delete button
 * removes it. The profile equal to Library.active() is drawn in gold and marked "LAST USED". A
 * button at the end clears the model's message and goes to the login screen to add another
 * playlist.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ProfilesScreen(model: AppModel) {
    // Read once per composition and compared with each profile by equality to decide which one to
    // highlight.
    val active = Library.active()
    Box(Modifier.fillMaxSize().background(backdrop), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 620.dp).padding(30.dp)) {
            Logo(72); Gap(12)
            SectionTitle("PLAYLISTS", "Who's watching?")
            Gap(18)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(model.profiles) { p ->
                    HoverCard(Modifier.fillMaxWidth(), onClick = { model.openProfile(p) }) {
                        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(p.name, color = if (p == active) gold else Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                // Any source type other than XTREAM is labelled M3U. The server is
                                // shown on one line.
                                Text("${if (p.type == SourceType.XTREAM) "Xtream" else "M3U"} · ${p.server}", color = muted, fontSize = 12.sp, maxLines = 1)
                                if (p == active) Text("LAST USED", color = gold, fontSize = 11.sp, fontWeight = FontWeight.Black)
                            }
                            IconButton(onClick = { model.deleteProfile(p) }) { Icon(Icons.Filled.Delete, "Delete ${p.name}", tint = muted) }
                        }
                    }
                }
            }
            Gap(18)
            // The message is cleared first so the login screen does not show text left over from
            // an earlier action.
            GoldButton("Add playlist") { model.message = null; model.screen = Screen.Login }
        }
    }
}
