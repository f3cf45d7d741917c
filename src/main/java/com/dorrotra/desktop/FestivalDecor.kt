/*
 * Draws the seasonal decoration for the desktop UI with Compose: a slowly scaling hero image, a
 * particle layer over the hero card, a full-canvas backdrop of festival motifs, and a text badge
 * naming the festival. Each composable reads the current festival from AppSettings. Most of them
 * return early when it is NONE, but the hero image then shows still and the backdrop keeps a small
 * Panther Black accent. The animated parts also stop when LocalThemeMotion is false. Otherwise one
 * infinite transition per composable yields a 0..1 value that the Canvas code turns into
 * positions, sizes and alpha, with private DrawScope helpers drawing each motif from a centre and
 * a radius or side length.
 */
package com.dorrotra.desktop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Motion switch read by every animated composable here, defaulting to true so they animate when no
 * provider is present. As a static local its reads are not tracked one by one, so providing a new
 * value recomposes the whole subtree under the provider.
 */
internal val LocalThemeMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * Festival hero art with a slow push-in/out scale drift done on the graphics layer.
 * Shown static when no festival is active or [LocalThemeMotion] is off.
 */
@Composable
internal fun FestivalHeroArtwork(
    modifier: Modifier = Modifier,
    alpha: Float = 1f,
) {
    // Both the festival check and the motion flag are read before any transition is created, so
    // the still path never starts an animation.
    val enabled = AppSettings.festival != FestivalTheme.NONE && LocalThemeMotion.current
    if (!enabled) {
        Image(
            painter = painterResource(AppSettings.heroArt),
            contentDescription = null,
            modifier = modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = alpha,
        )
        return
    }
    val transition = rememberInfiniteTransition(label = "hero")
    // RepeatMode.Reverse runs progress from 0 to 1 over 4.8 s and back over another 4.8 s, so the
    // zoom eases in and out rather than jumping back to its start.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(4800), RepeatMode.Reverse),
        label = "hero drift",
    )
    Image(
        painter = painterResource(AppSettings.heroArt),
        contentDescription = null,
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer {
                // Scale moves between 1.015 and 1.04, so the art stays slightly enlarged. At
                // progress .5 it is 1.0275. Reading progress inside the graphicsLayer block
                // updates the layer each frame without recomposing the Image.
                val scale = 1.015f + progress * 0.025f
                scaleX = scale
                scaleY = scale
            },
        contentScale = ContentScale.Crop,
        alpha = alpha,
    )
}

/** Drifting particles floating over the festival hero card. */
@Composable
internal fun FestivalHeroAtmosphere(modifier: Modifier = Modifier) {
    val festival = AppSettings.festival
    // Returning before rememberInfiniteTransition means no animation runs for NONE or when motion
    // is off.
    if (festival == FestivalTheme.NONE || !LocalThemeMotion.current) return
    val transition = rememberInfiniteTransition(label = "festival hero atmosphere")
    // Linear easing with the default restart mode makes every particle move at a constant speed
    // through each 4.6 s cycle.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(4600, easing = LinearEasing)),
        label = "hero particles",
    )
    Canvas(modifier.fillMaxSize()) {
        val width = size.width
        val height = size.height
        // Using the shorter side for drift and radius keeps particles the same relative size on
        // wide or tall cards.
        val unit = min(width, height)
        val count = if (festival == FestivalTheme.CHRISTMAS) 52 else 32
        repeat(count) { index ->
            val seed = (index * 0.618f + (index % 5) * 0.047f) % 1f
            // Adding index to the phase stops the particles from swaying in step. The sway reaches
            // at most 2.5% of unit either side.
            val drift = sin(progress * Math.PI * 2 + index).toFloat() * unit * .025f
            val x = seed * width + drift
            // Each particle starts at index * .173 of the height and falls .8, .93, 1.06 or 1.19
            // heights per cycle, chosen by index % 4. Index 2 at progress .5 gives (.346 + .53) %
            // 1 = .876, so y = .876 * height.
            val y = ((index * .173f + progress * (.8f + (index % 4) * .13f)) % 1f) * height
            val color = when (festival) {
                FestivalTheme.HALLOWEEN -> if (index % 3 == 0) Color(0xFFFF9C42) else Color(0xFFB798DD)
                FestivalTheme.CHRISTMAS -> Color.White
                FestivalTheme.NEW_YEAR -> if (index % 2 == 0) Color(0xFFFFD68A) else Color(0xFFB9DDFF)
                FestivalTheme.EID_FITR -> if (index % 2 == 0) Color(0xFFFFE0A3) else Color(0xFF9EF6C5)
                else -> Color(0xFFFFE1A6)
            }
            // The colour is rebuilt with a fixed alpha, .66 for Christmas and .43 otherwise.
            val particle = color.copy(alpha = if (festival == FestivalTheme.CHRISTMAS) .66f else .43f)
            drawCircle(
                particle,
                radius = unit * if (festival == FestivalTheme.CHRISTMAS) .006f else .004f,
                center = Offset(x, y),
            )
        }
        // The Halloween haze is drawn after the particles, so it sits over them. Its centre stays
        // at 82% of the height and sways between 66% and 80% of the width once per cycle.
        if (festival == FestivalTheme.HALLOWEEN) {
            val haze = Color(0xFF954EBE).copy(alpha = .09f)
            val sway = width * (.73f + sin(progress * Math.PI * 2).toFloat() * .07f)
            drawCircle(haze, unit * .36f, Offset(sway, height * .82f))
        }
    }
}

/**
 * Festival season motifs drawn as canvas particle art behind the content.
 * With no festival active only the Panther Black theme gets a subtle accent.
 * Nothing is drawn when [LocalThemeMotion] is false.
 *
 * Falling particles use modulo arithmetic so the cycle wraps cleanly.
 */
@Composable
internal fun FestivalDecor(modifier: Modifier = Modifier) {
    val festival = AppSettings.festival
    // The Panther accent applies only when no festival is active, so a festival always takes
    // priority over the theme.
    val panther = festival == FestivalTheme.NONE &&
        AppSettings.theme == ThemePreset.PANTHER_BLACK
    if (festival == FestivalTheme.NONE && !panther) return
    if (!LocalThemeMotion.current) return

    // One 6.5 s linear phase t is shared by every branch. Each branch multiplies t by its own rate
    // to set how far its shapes move per cycle.
    val infinite = rememberInfiniteTransition(label = "festival")
    val t by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(6500, easing = LinearEasing)),
        label = "festival phase",
    )

    Canvas(modifier = modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        val s = min(w, h)
        when (festival) {
            FestivalTheme.HALLOWEEN -> {
                // Haunted aura, glowing moon, flying bats and drifting embers.
                drawCircle(Color(0xFFAF59F2).copy(alpha = .18f), s * .44f, Offset(w * .82f, h * .35f))
                drawCircle(Color(0xFFFFA344).copy(alpha = .34f), s * .10f, Offset(w * .87f, h * .18f))
                // Five bats start at 52%, 61%, 70%, 79% and 88% of the width and drift right by up
                // to 4.5% of the width. Rows come from i % 3, the t * 4π term bobs each bat twice
                // per cycle, and sizes alternate between .024 and .034 of s.
                repeat(5) { i ->
                    val x = (w * (.52f + i * .09f) + t * w * .045f)
                    val y = h * (.23f + (i % 3) * .12f) + sin(t * Math.PI * 4 + i).toFloat() * s * .025f
                    drawBat(Offset(x, y), s * (.024f + (i % 2) * .010f))
                }
                // Embers cross .25 of the width and .12 of the height per cycle, wrapping on both
                // axes, with radius .002 to .004 of s.
                repeat(22) { i ->
                    val x = (w * ((i * .317f + t * .25f) % 1f))
                    val y = h * ((i * .187f + t * .12f) % 1f)
                    drawCircle(Color(0xFFFF8A2B).copy(alpha = .30f), s * (.002f + (i % 3) * .001f), Offset(x, y))
                }
            }
            FestivalTheme.CHRISTMAS -> {
                drawCircle(Color(0xFF2FA881).copy(alpha = .18f), s * .38f, Offset(w * .88f, h * .18f))
                // Snowflakes fall .75 to .90 heights per cycle and sway up to .015 of s either
                // side. Alpha steps .32, .42, .52, .62 and radius .0018, .0031, .0044 of s, chosen
                // by index.
                repeat(55) { i ->
                    val sway = sin(t * Math.PI * 2 + i).toFloat() * s * .015f
                    val x = (w * ((i * .618f + (i % 5) * .071f) % 1f)) + sway
                    val y = (h * ((i * .197f + t * (.75f + (i % 4) * .05f)) % 1f))
                    drawCircle(Color.White.copy(alpha = .32f + (i % 4) * .10f), s * (.0018f + (i % 3) * .0013f), Offset(x, y))
                }
                // The thirteen bulbs are centred at (i + .5) / 13 of the width. Their height
                // follows sin(i * .8) and does not use t, so the string of lights stays still.
                repeat(13) { i ->
                    val x = w * (i + .5f) / 13f
                    val y = h * (.050f + sin(i * .8).toFloat() * .025f)
                    // The i % 3 test comes first, so i = 6 and i = 12 take the first colour. Only
                    // 2, 4, 8 and 10 take the second.
                    val bulb = when {
                        i % 3 == 0 -> Color(0xFFFFD881)
                        i % 2 == 0 -> Color(0xFFEE726D)
                        else -> Color(0xFF8CE6AD)
                    }
                    // The wide halo at 20% alpha goes first and the small solid core is drawn on
                    // top of it.
                    drawCircle(bulb.copy(alpha = .20f), s * .027f, Offset(x, y))
                    drawCircle(bulb, s * .006f, Offset(x, y))
                }
                // Gifts are drawn last, so falling snow passes behind them.
                drawGift(Offset(w * .87f, h * .80f), s * .13f, Color(0xFFB9414C))
                drawGift(Offset(w * .70f, h * .85f), s * .09f, Color(0xFF24876B))
            }
            FestivalTheme.NEW_YEAR -> {
                drawCircle(Color(0xFF5E9FFF).copy(alpha = .18f), s * .44f, Offset(w * .85f, h * .20f))
                repeat(3) { burst ->
                    val center = Offset(w * (.67f + burst * .10f), h * (.20f + (burst % 2) * .15f))
                    // The t * 2 factor makes each burst expand twice per 6.5 s cycle. The burst *
                    // .31 offset staggers them, so at t = 0 their pulses are 0, .31 and .62.
                    val pulse = (t * 2f + burst * .31f) % 1f
                    repeat(18) { ray ->
                        val angle = ray * Math.PI * 2 / 18
                        val dir = Offset(cos(angle).toFloat(), sin(angle).toFloat())
                        // Each ray runs from .7 of the radius to the full radius, and the radius
                        // grows from .015s to .135s. At pulse .5 the radius is .075s, the ray
                        // spans .0525s to .075s, and alpha is .335, fading to 0 as pulse nears 1.
                        val radius = s * (.015f + pulse * .12f)
                        drawLine(
                            if (burst == 1) Color(0xFF8CD7FF).copy(alpha = .67f * (1f - pulse))
                            else Color(0xFFFFD67C).copy(alpha = .67f * (1f - pulse)),
                            center + dir * radius * .7f,
                            center + dir * radius,
                            strokeWidth = s * .003f,
                        )
                    }
                }
                // Streamers are small upright rectangles of .004s by .014s. Each falls .72 heights
                // and shifts .07 widths per cycle.
                repeat(42) { i ->
                    val x = (w * ((i * .618f + t * .07f) % 1f))
                    val y = (h * ((i * .173f + t * .72f) % 1f))
                    val streamer = if (i % 3 == 0) Color(0xFFFFD88D) else Color(0xFFA7D7FF)
                    drawRect(streamer.copy(alpha = .40f), Offset(x, y), Size(s * .004f, s * .014f))
                }
            }
            FestivalTheme.EID_FITR -> {
                drawCircle(Color(0xFF84F4B2).copy(alpha = .19f), s * .42f, Offset(w * .85f, h * .28f))
                // Three rows of thirteen ribbons hang from 6%, 14% and 22% of the height. Each
                // ribbon's top stays fixed while its bottom end, .055s lower, swings up to .012s
                // sideways with a phase set by column and row.
                repeat(3) { row ->
                    repeat(13) { i ->
                        val x = w * (i + .5f) / 13f
                        val y = h * (.06f + row * .080f)
                        val sway = sin(t * Math.PI * 2 + i * .7 + row).toFloat() * s * .012f
                        val ribbon = if (i % 2 == 0) Color(0xFFFFE29A) else Color(0xFF72E5AC)
                        drawLine(ribbon.copy(alpha = .66f), Offset(x, y), Offset(x + sway, y + s * .055f), strokeWidth = s * .009f)
                    }
                }
                repeat(3) { i ->
                    drawRosette(Offset(w * (.63f + i * .13f), h * (.25f + (i % 2) * .24f)), s * .055f, Color(0xFFFFE5A2).copy(alpha = .70f))
                }
                // These sparkles keep a fixed x and only fall, at .65 to .785 heights per cycle.
                repeat(36) { i ->
                    val x = w * ((i * .618f + .08f) % 1f)
                    val y = h * ((i * .173f + t * (.65f + (i % 4) * .045f)) % 1f)
                    val sparkle = if (i % 2 == 0) Color(0xFFFFDB78) else Color(0xFF8CFFBE)
                    drawCircle(sparkle.copy(alpha = .54f), s * (.002f + (i % 3) * .001f), Offset(x, y))
                }
            }
            FestivalTheme.RAMADAN -> {
                drawCircle(Color(0xFF3AB997).copy(alpha = .16f), s * .42f, Offset(w * .86f, h * .22f))
                drawCrescent(Offset(w * .86f, h * .24f), s * .105f, Color(0xFFFFE6A0))
                repeat(26) { i ->
                    val x = w * ((i * .371f + .14f) % 1f)
                    // Taking the remainder by .86 instead of 1 keeps every star in the top 86% of
                    // the canvas, above the arches.
                    val y = h * ((i * .217f + .11f) % .86f)
                    // Twinkle ranges from 0 to .5, so star alpha moves between .26 and .76, twice
                    // per cycle, with an i * 1.7 phase per star.
                    val twinkle = (sin(t * Math.PI * 4 + i * 1.7).toFloat() + 1f) * .25f
                    drawSpark(Offset(x, y), s * (.002f + (i % 3) * .001f), Color(0xFFFFEAB9).copy(alpha = .26f + twinkle))
                }
                // The arches are drawn after the stars, so they cover any star placed low enough
                // to overlap them.
                drawArchHorizon(Color(0xFF64C6AA).copy(alpha = .23f), w, h, s)
            }
            FestivalTheme.EID_ADHA -> {
                drawCircle(Color(0xFF7FD4AA).copy(alpha = .16f), s * .44f, Offset(w * .84f, h * .30f))
                drawArchHorizon(Color(0xFFD8C485).copy(alpha = .36f), w, h, s)
                repeat(5) { i ->
                    val x = w * (.55f + i * .10f)
                    val y = h * (.19f + (i % 2) * .19f)
                    drawRosette(Offset(x, y), s * (.036f + (i % 2) * .014f), Color(0xFFE7D298).copy(alpha = .65f))
                }
                // Sparks keep a fixed x and fall .48 heights per cycle.
                repeat(18) { i ->
                    val x = w * ((i * .271f + .47f) % 1f)
                    val y = h * ((i * .389f + t * .48f) % 1f)
                    drawSpark(Offset(x, y), s * .003f, Color(0xFFFFDF98).copy(alpha = .48f))
                }
            }
            // Because of the early return above, this branch runs only when the Panther Black
            // accent applies.
            FestivalTheme.NONE -> {
                // Three faint diagonal streaks for the Panther Black theme.
                if (panther) {
                    repeat(3) { i ->
                        val shimmer = Color(0xFF9A7CFF).copy(alpha = .28f)
                        drawLine(
                            shimmer,
                            Offset(w * (.88f + i * .03f), h * .13f),
                            Offset(w * (.86f + i * .03f), h * .22f),
                            strokeWidth = s * .003f,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a dark rounded badge with a festival greeting in the palette accent colour, and in full
 * size a second line under it. Nothing is composed for NONE. Compact mode uses smaller padding and
 * title size and drops the second line.
 */
@Composable
internal fun FestivalNameplate(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val festival = AppSettings.festival
    // The when is exhaustive over FestivalTheme, and the NONE branch returns from the function
    // before any layout is emitted.
    val title = when (festival) {
        FestivalTheme.HALLOWEEN -> "HAPPY HALLOWEEN"
        FestivalTheme.CHRISTMAS -> "MERRY CHRISTMAS"
        FestivalTheme.NEW_YEAR -> "HAPPY NEW YEAR"
        FestivalTheme.EID_FITR -> "EID MUBARAK"
        FestivalTheme.RAMADAN -> "RAMADAN MUBARAK"
        FestivalTheme.EID_ADHA -> "EID UL ADHA MUBARAK"
        FestivalTheme.NONE -> return
    }
    val accent = AppSettings.palette.accent
    Column(
        modifier = modifier
            .background(Color.Black.copy(alpha = .78f), RoundedCornerShape(13.dp))
            .border(1.dp, accent.copy(alpha = .80f), RoundedCornerShape(13.dp))
            .padding(horizontal = if (compact) 9.dp else 14.dp, vertical = if (compact) 6.dp else 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = accent,
            fontWeight = FontWeight.Black,
            fontSize = if (compact) 9.sp else 13.sp,
            letterSpacing = 1.sp,
        )
        if (!compact) {
            Text(
                text = "FDS FESTIVAL EDITION",
                color = Color.White.copy(alpha = .82f),
                fontSize = 8.sp,
                letterSpacing = 1.3.sp,
            )
        }
    }
}

/**
 * The halo, 1.5 times the radius at 18% alpha, is drawn first so the crescent sits on top of it.
 */
private fun DrawScope.drawCrescent(center: Offset, r: Float, color: Color) {
    drawCircle(color.copy(alpha = .18f), r * 1.5f, center)
    // The cutting disc, of radius .85r, is centred .42r right and .20r up from the main disc.
    val cut = center + Offset(r * .42f, -r * .20f)
    val path = Path().apply {
        // With even-odd filling, the area where the two ovals overlap is left empty, while any
        // area covered by only one of them is filled. This leaves the crescent shape.
        fillType = PathFillType.EvenOdd
        addOval(Rect(center - Offset(r, r), center + Offset(r, r)))
        addOval(Rect(cut - Offset(r * .85f, r * .85f), cut + Offset(r * .85f, r * .85f)))
    }
    drawPath(path, color.copy(alpha = .93f))
}

/**
 * Draws a plus-shaped spark whose arms reach 2r each side of the centre, stroked at half the
 * radius.
 */
private fun DrawScope.drawSpark(center: Offset, r: Float, color: Color) {
    drawLine(color, center - Offset(r * 2f, 0f), center + Offset(r * 2f, 0f), strokeWidth = r * .5f)
    drawLine(color, center - Offset(0f, r * 2f), center + Offset(0f, r * 2f), strokeWidth = r * .5f)
}

private fun DrawScope.drawLantern(center: Offset, r: Float, color: Color, top: Float) {
    drawLine(color.copy(alpha = .6f), Offset(center.x, top), Offset(center.x, center.y - r * 1.3f), strokeWidth = r * .05f)
    drawCircle(color.copy(alpha = .17f), r * 1.9f, center)
    val body = Path().apply {
        moveTo(center.x - r * .60f, center.y - r * .55f)
        lineTo(center.x + r * .60f, center.y - r * .55f)
        lineTo(center.x + r * .42f, center.y + r * .70f)
        lineTo(center.x - r * .42f, center.y + r * .70f)
        close()
    }
    drawPath(body, color.copy(alpha = .26f))
    drawPath(body, color, style = Stroke(width = r * .09f))
    drawLine(color, Offset(center.x - r * .62f, center.y - r * .60f), Offset(center.x + r * .62f, center.y - r * .60f), strokeWidth = r * .13f)
    drawCircle(Color(0xFFFFF1BC), r * .18f, center)
}

/**
 * Draws six pillars standing on a line at 98% of the height. Their left edges run from 42% to 97%
 * of the width in steps of 11%, and each pillar is .055s wide.
 */
private fun DrawScope.drawArchHorizon(color: Color, w: Float, h: Float, s: Float) {
    repeat(6) { i ->
        val x = w * (.42f + i * .11f)
        // Heights cycle .08, .125, .17 of s. For example i = 4 puts a .125s pillar at 86% of the
        // width.
        val height = s * (.08f + (i % 3) * .045f)
        drawRect(color, Offset(x, h * .98f - height), Size(s * .055f, height))
        // The cap circle, of radius .028s, is centred on the pillar top about halfway across,
        // which rounds the top into an arch.
        drawCircle(color, s * .028f, Offset(x + s * .027f, h * .98f - height))
    }
}

/**
 * Draws eight spokes 45° apart out to radius r, a dot at each tip and a solid centre disc of .16r.
 */
private fun DrawScope.drawRosette(center: Offset, r: Float, color: Color) {
    repeat(8) { i ->
        val a = i * Math.PI / 4
        val p = center + Offset(cos(a).toFloat() * r, sin(a).toFloat() * r)
        drawLine(color, center, p, strokeWidth = r * .07f)
        // Tip dots get alpha .60 whatever alpha the passed colour has.
        drawCircle(color.copy(alpha = .60f), r * .09f, p)
    }
    drawCircle(color, r * .16f, center)
}

/**
 * Builds an open zigzag of seven points spanning 3r, with wing tips .25r above the centre line.
 */
private fun DrawScope.drawBat(center: Offset, r: Float) {
    val path = Path().apply {
        moveTo(center.x - r * 1.5f, center.y)
        lineTo(center.x - r * .95f, center.y - r * .25f)
        lineTo(center.x - r * .45f, center.y + r * .10f)
        lineTo(center.x, center.y - r * .24f)
        lineTo(center.x + r * .45f, center.y + r * .10f)
        lineTo(center.x + r * .95f, center.y - r * .25f)
        lineTo(center.x + r * 1.5f, center.y)
    }
    // The path is never closed and is only stroked, so the bat reads as a wing outline.
    drawPath(path, Color(0xFFD9C1F4).copy(alpha = .85f), style = Stroke(width = r * .16f))
}

private fun DrawScope.drawPumpkin(center: Offset, r: Float, t: Float) {
    val glow = .19f + .11f * (sin(t * Math.PI * 2).toFloat() + 1f) / 2f
    drawCircle(Color(0xFFFF8A2B).copy(alpha = glow), r * 1.6f, center)
    val orange = Color(0xFFFF8425)
    drawOval(orange, Offset(center.x - r, center.y - r * .72f), Size(r * 2f, r * 1.45f))
    repeat(3) { i ->
        drawOval(
            Color(0xFF9F3B18).copy(alpha = .47f),
            Offset(center.x - r * (.85f - i * .32f), center.y - r * .72f),
            Size(r * .62f, r * 1.43f),
            style = Stroke(width = r * .055f),
        )
    }
    drawLine(
        Color(0xFF69B16B),
        Offset(center.x, center.y - r * .69f),
        Offset(center.x + r * .17f, center.y - r * .98f),
        strokeWidth = r * .14f,
    )
    repeat(2) { i ->
        val x = center.x + r * if (i == 0) -.43f else .19f
        drawPath(Path().apply { moveTo(x, center.y - r * .10f); lineTo(x + r * .23f, center.y - r * .37f); lineTo(x + r * .35f, center.y - r * .05f); close() }, Color(0xFF24101B))
    }
    drawPath(
        Path().apply {
            moveTo(center.x - r * .49f, center.y + r * .21f)
            quadraticTo(center.x, center.y + r * .67f, center.x + r * .49f, center.y + r * .21f)
            lineTo(center.x + r * .29f, center.y + r * .39f)
            lineTo(center.x, center.y + r * .30f)
            lineTo(center.x - r * .29f, center.y + r * .39f)
            close()
        },
        Color(0xFF24101B),
    )
}

/**
 * Fills a square box of the given side centred on center at 85% alpha, then draws a vertical
 * ribbon .16 of the side wide and a horizontal band .20 of the side tall across it.
 */
private fun DrawScope.drawGift(center: Offset, side: Float, fill: Color) {
    drawRect(fill.copy(alpha = .85f), center - Offset(side / 2, side / 2), Size(side, side))
    drawRect(Color(0xFFFFD58A), center - Offset(side * .08f, side / 2), Size(side * .16f, side))
    drawRect(Color(0xFFFFD58A), center - Offset(side / 2, side * .10f), Size(side, side * .20f))
    // The two bow loops are centred .12 of the side either side of the middle and .55 of the side
    // above the centre, just over the box's top edge at .5.
    drawCircle(Color(0xFFFFE9AD), side * .12f, center - Offset(side * .12f, side * .55f))
    drawCircle(Color(0xFFFFE9AD), side * .12f, center + Offset(side * .12f, -side * .55f))
}
