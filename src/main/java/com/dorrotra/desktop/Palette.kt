/*
 * Holds three Compose colors, grouped as accent, ink and panel.
 */
package com.dorrotra.desktop

import androidx.compose.ui.graphics.Color

data class Palette(val accent: Color, val ink: Color, val panel: Color)
