/*
 * Draws one theme card for a picker: a 2:1 banner with the theme's art (or a dimmed fallback
 * poster), a check icon when selected and an optional greeting chip, then the title and a short
 * blurb below. Selection only changes colours and the icon, and this code handles no clicks.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Theme picker tile. */
@Composable
internal fun ThemeTile(theme: FestivalTheme, selected: Boolean) {
    Column {
        // aspectRatio(2f) sets the banner height to half its width, so a 300dp-wide tile gets a
        // 150dp banner.
        Box(Modifier.fillMaxWidth().aspectRatio(2f).background(panelHi)) {
            // Per-theme art; otherwise the neutral poster.
            val art = theme.art
            if (art != null) {
                Image(painterResource(art), null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            } else {
                // At 0.45 alpha the panelHi background shows through, so themes without their own
                // art get a dimmed poster.
                Image(painterResource("art/intro_poster.jpg"), null, contentScale = ContentScale.Crop,
                    alpha = 0.45f, modifier = Modifier.fillMaxSize())
            }
            // Box stacks children in call order, so the icon and chip drawn after the image sit on
            // top of it.
            if (selected) Icon(Icons.Default.CheckCircle, null, tint = gold,
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).size(28.dp))
            // Greeting chip
            if (theme.greeting.isNotBlank())
                // Modifier order matters here: the first padding moves the chip off the corner,
                // RoundedCornerShape(50) gives a full pill, and the last padding is the space
                // inside the pill.
                Text(theme.greeting, color = theme.accent, fontSize = 10.sp, fontWeight = FontWeight.Black,
                    letterSpacing = 1.4.sp,
                    modifier = Modifier.align(Alignment.BottomStart).padding(10.dp)
                        .background(Color.Black.copy(0.6f), androidx.compose.foundation.shape.RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 4.dp))
        }
        Column(Modifier.padding(14.dp)) {
            // A selected theme's title turns gold, matching the check icon.
            Text(theme.title, color = if (selected) gold else Color.White, fontWeight = FontWeight.Black)
            // Capping the blurb at two lines with an ellipsis keeps each tile's height bounded.
            Text(theme.blurb, color = muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
