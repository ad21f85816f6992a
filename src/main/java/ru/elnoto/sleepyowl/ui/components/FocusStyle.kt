/*
 * Holds what FocusCardNode reads: target scale, corner radius, ring width and colour, glow layers,
 * and whether focus changes animate. Preset styles cover cards of different shapes.
 */
package ru.elnoto.sleepyowl.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.elnoto.sleepyowl.ui.theme.AppColors

/**
 * Стиль фокус-эффекта: масштаб, скругление, обводка и слои глоу.
 */
@Stable
data class FocusStyle(
    val scale: Float,
    val corner: Dp,
    val ring: Dp = 1.5.dp,
    val ringColor: Color = AppColors.Accent,
    val glows: List<Glow> = CardGlows,
    val animate: Boolean = true,
) {
    @Stable
    data class Glow(val blur: Dp, val spread: Dp, val color: Color)

    companion object {
        /**
         * Layers are composited in list order, so the second one is drawn over the first.
         */
        val CardGlows = listOf(
            Glow(blur = 16.dp, spread = 3.dp, color = Color(0x8C7C5CFF)),
            Glow(blur = 45.dp, spread = 7.dp, color = Color(0x384678FF)),
        )
        val ButtonGlows = listOf(
            Glow(blur = 15.dp, spread = 3.dp, color = Color(0x807C5CFF)),
        )

        /**
         * The presets differ only in scale and corner, except that Tile also uses a thinner ring.
         */
        val Poster = FocusStyle(scale = 1.07f, corner = 7.dp)
        val Wide = FocusStyle(scale = 1.05f, corner = 8.dp)
        val Featured = FocusStyle(scale = 1.025f, corner = 11.dp)
        val Tile = FocusStyle(scale = 1.03f, corner = 11.dp, ring = 1.dp)
    }
}
