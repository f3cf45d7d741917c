/*
 * Defines the fixed set of festival themes. Each one carries a title, a short description, a
 * greeting, an optional art asset path and three colors: accent, ink and panel. NONE is the entry
 * without festival content, with a null art path and unspecified colors.
 */
package com.dorrotra.desktop

import androidx.compose.ui.graphics.Color

enum class FestivalTheme(
    val title: String,
    val blurb: String,
    val greeting: String,
    val art: String?,
    val accent: Color,
    val ink: Color,
    val panel: Color,
) {
    /**
     * Code that reads NONE must expect a null art path and Color.Unspecified for all three colors
     * instead of real values.
     */
    NONE("No festival", "Keep your permanent FDS theme without festival effects.", "", null, Color.Unspecified, Color.Unspecified, Color.Unspecified),
    /**
     * Colors are ARGB hex literals, and the leading FF makes every themed color fully opaque.
     */
    RAMADAN("Ramadan Nights", "Midnight sky, crescent moon, stars and hanging lantern light.", "RAMADAN MUBARAK", "art/festival_ramadan.webp", Color(0xFFE8C879), Color(0xFF07161B), Color(0xFF102A2B)),
    EID_FITR("Eid ul Fitr", "Bright emerald-gold celebration, moving ribbons and confetti.", "EID MUBARAK", "art/festival_eid_fitr.webp", Color(0xFF6EE6A5), Color(0xFF071B19), Color(0xFF12342A)),
    EID_ADHA("Eid ul Adha", "Deep green arches, geometric rosettes and warm lantern light.", "EID UL ADHA MUBARAK", "art/festival_eid_adha.webp", Color(0xFFD6BE82), Color(0xFF0B1714), Color(0xFF19332A)),
    CHRISTMAS("Christmas", "Snowfall, warm red-green glow and gift boxes.", "MERRY CHRISTMAS", "art/festival_christmas.webp", Color(0xFFFFD783), Color(0xFF111B19), Color(0xFF18352D)),
    HALLOWEEN("Halloween", "Violet night, glowing jack-o'-lantern pumpkins and flying bats.", "HAPPY HALLOWEEN", "art/festival_halloween.webp", Color(0xFFFF9D45), Color(0xFF140D20), Color(0xFF291A38)),
    NEW_YEAR("New Year", "Midnight blue with animated fireworks and confetti.", "HAPPY NEW YEAR", "art/festival_new_year.webp", Color(0xFFBEDBFF), Color(0xFF091222), Color(0xFF172C47)),
}
