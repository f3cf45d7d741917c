/*
 * Holds the app's colour palette and the small building blocks the screens share. The accent,
 * backdrop and panel colours are getters over AppSettings.palette, so each read returns what it
 * holds at that moment. FdsTheme passes them into a Material dark scheme so stock components
 * match. The buttons, cards, titles and spacing below all draw with those same getters.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Desktop
import java.net.URI

/** Permanent looks; a festival overrides their colours while it is on. */
enum class ThemePreset(val title: String, val blurb: String, val accent: Color, val ink: Color, val panel: Color) {
    /**
     * Each preset supplies an accent, an ink used as the backdrop, and a panel colour, in that
     * order.
     */
    CLASSIC("Classic Gold", "Warm gold on deep charcoal, the original FDS look.", Color(0xFFE3B341), Color(0xFF0B0F14), Color(0xFF171D26)),
    PANTHER_BLACK("Panther Black", "Pure black with a brass accent and a subtle glow.", Color(0xFFD9B45A), Color(0xFF000000), Color(0xFF141414)),
    MODERN("Modern", "Cool blue on slate, a clean storefront.", Color(0xFF5AA9FF), Color(0xFF0E1420), Color(0xFF1A2433)),
}

/**
 * These are getters, not stored values, so a change of palette is seen on the next read.
 */
val gold: Color get() = AppSettings.palette.accent
val backdrop: Color get() = AppSettings.palette.ink
val panel: Color get() = AppSettings.palette.panel
/**
 * Mixes 10% white into the current panel colour, giving a lighter surface for hover and selection.
 */
val panelHi: Color get() = lerp(panel, Color.White, 0.10f)
/**
 * muted and danger stay the same under every preset.
 */
val muted = Color(0xFFA3ACB9)
val danger = Color(0xFFFF6B6B)

@Composable
fun FdsTheme(content: @Composable () -> Unit) {
    // Mapping the palette into Material roles lets Button, progress indicators and text fields
    // pick up the accent without explicit colours.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = gold, onPrimary = backdrop, background = backdrop, surface = panel,
            onSurface = Color.White, surfaceVariant = panelHi, error = danger,
        ),
    ) {
        // The backdrop fill covers any area the content leaves undrawn.
        Box(Modifier.fillMaxSize().background(backdrop)) { content() }
    }
}

@Composable
fun Logo(size: Int) {
    // The image is loaded from the app's resources; size is in dp, and the image is square.
    Image(painterResource("art/fds-logo.png"), "FDS IPTV Player", Modifier.size(size.dp))
}

@Composable
fun Gap(height: Int = 0, width: Int = 0) {
    // Both sizes default to 0, so callers set only the axis they need; Gap(20) is a 20dp vertical
    // space.
    Spacer(Modifier.height(height.dp).width(width.dp))
}

@Composable
fun Spinner() {
    CircularProgressIndicator(color = gold)
}

@Composable
fun Notice(message: String, title: String) {
    // The border uses the same rounded shape as the clip, so its outline follows the clipped
    // corners.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(panel)
            .border(1.dp, gold.copy(alpha = .35f), RoundedCornerShape(14.dp)).padding(16.dp),
    ) {
        Text(title, color = gold, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
        Gap(6)
        Text(message, color = Color.White)
    }
}

@Composable
fun GoldButton(text: String, icon: ImageVector? = null, enabled: Boolean = true, click: () -> Unit) {
    Button(
        onClick = click, enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = Color.Black),
    ) {
        // The icon has no content description, and a 6dp gap separates it from the label.
        if (icon != null) { Icon(icon, null, Modifier.size(18.dp)); Gap(width = 6) }
        Text(text, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun GhostButton(text: String, enabled: Boolean = true, click: () -> Unit) {
    // The outline is gold at 60% alpha; a disabled button also dims its label to muted.
    OutlinedButton(onClick = click, enabled = enabled, border = BorderStroke(1.dp, gold.copy(alpha = .6f))) {
        Text(text, color = if (enabled) Color.White else muted)
    }
}

@Composable
fun SectionTitle(kicker: String, title: String) {
    Column {
        Text(kicker, color = gold, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.8.sp)
        Text(title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
    }
}

/** A panel that lights its border while the pointer is over it. */
@Composable
fun HoverCard(modifier: Modifier = Modifier, onClick: () -> Unit, content: @Composable () -> Unit) {
    // The interaction source is remembered so hover state survives recomposition. Reading hovered
    // as state recomposes the card when the pointer enters or leaves.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    Box(
        modifier.clip(RoundedCornerShape(14.dp)).background(if (hovered) panelHi else panel)
            .border(1.dp, if (hovered) gold else Color.Transparent, RoundedCornerShape(14.dp))
            .hoverable(source).clickable(onClick = onClick),
    ) { content() }
}

/** Opens a web link in the system browser; nothing happens where none is available. */
fun openLink(url: String) {
    // runCatching also swallows a malformed URL, so a bad link does nothing as well.
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}
