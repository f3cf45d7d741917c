/*
 * Lays out the browsing window as a fixed sidebar on the left and the current screen on the right.
 * Each sidebar item reads model.screen to decide whether it is highlighted. On click it either
 * sets model.screen or calls openSection. While a media section's state is Loading, its entry also
 * shows a spinner with a count and, for the section being fetched, a Cancel button. Above the
 * screen content, a banner shows model.message until it is dismissed.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The frame around the browsing screens: navigation, section loading and the model's message. */
@Composable
fun Shell(model: AppModel, content: @Composable () -> Unit) {
    // Box draws its children in order, so the festival decoration sits behind the sidebar and the
    // content.
    Box(Modifier.fillMaxSize().background(backdrop)) {
        FestivalDecor()
        Row(Modifier.fillMaxSize()) {
            // The sidebar is a fixed 220dp wide. Its panel colour is at 85% alpha, so the backdrop
            // and decoration show faintly through it.
            Column(Modifier.width(220.dp).fillMaxHeight().background(panel.copy(alpha = .85f)).padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Logo(36); Gap(width = 10)
                    Text("FDS IPTV", color = Color.White, fontWeight = FontWeight.Black, fontSize = 18.sp)
                }
                // A missing profile gives an empty line rather than no line, so the items below
                // keep their place.
                Text(model.profile?.name.orEmpty(), color = muted, fontSize = 12.sp)
                Gap(20)
                NavItem("Home", model.screen == Screen.Home) { model.screen = Screen.Home }
                for (kind in MediaKind.entries) {
                    val state = model.section(kind)
                    // The Series entry also stays highlighted while a series' own screen is open,
                    // not only on its Browse screen.
                    NavItem(kind.label, (model.screen as? Screen.Browse)?.kind == kind || (kind == MediaKind.SERIES && model.screen is Screen.Series)) {
                        model.openSection(kind)
                    }
                    if (state == LoadState.Loading) {
                        Row(Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(14.dp), color = gold, strokeWidth = 2.dp)
                            Gap(width = 8)
                            // The progress pair counts only when it belongs to this kind; any
                            // other section shows 0. For example, with (MOVIE, 120), a loading
                            // Movies entry reads "120 loaded".
                            val n = model.sectionProgress?.takeIf { it.first == kind }?.second ?: 0
                            Text("$n loaded", color = muted, fontSize = 12.sp)
                            // Cancel appears only under the section model.sectionKind names, since
                            // cancelSection acts on that one.
                            if (model.sectionKind == kind) TextButton(onClick = { model.cancelSection() }) { Text("Cancel", color = gold, fontSize = 12.sp) }
                        }
                    }
                }
                NavItem("Downloads", model.screen == Screen.Downloads) { model.screen = Screen.Downloads }
                NavItem("Account", model.screen == Screen.Account) { model.screen = Screen.Account }
                NavItem("Settings", model.screen == Screen.Settings) { model.screen = Screen.Settings }
            }
            // weight(1f) gives this column all the width the sidebar leaves.
            Column(Modifier.weight(1f).fillMaxHeight()) {
                model.message?.let { m ->
                    Row(Modifier.fillMaxWidth().background(panelHi).padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(m, color = Color.White, modifier = Modifier.weight(1f))
                        // Clearing the message removes the banner on the next recomposition, and
                        // the content grows into its space.
                        TextButton(onClick = { model.message = null }) { Text("Dismiss", color = gold) }
                    }
                }
                // The content takes the height left under the banner, whether or not a banner is
                // showing.
                Box(Modifier.weight(1f)) { content() }
            }
        }
    }
}

/**
 * The highlighted item is gold and bold on panelHi. clip comes before background so the highlight
 * has rounded corners. clickable comes before padding so the whole padded row takes clicks.
 */
@Composable
private fun NavItem(label: String, selected: Boolean, click: () -> Unit) {
    Text(
        label, color = if (selected) gold else Color.White, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(if (selected) panelHi else Color.Transparent)
            .clickable(onClick = click).padding(horizontal = 14.dp, vertical = 10.dp),
    )
}
