package ru.elnoto.sleepyowl.ui.components

import androidx.compose.ui.graphics.Color

/**
 * One glow layer: blur radius, spread and colour.
 *
 * Float equality treats NaN as equal to itself and 0.0 as differing from −0.0, which matches
 * Float.hashCode. Equal layers therefore hash equally.
 */
data class GlowLayer(
    val blurPx: Float,
    val spreadPx: Float,
    /**
     * A packed Compose colour value; equality compares the raw 64 bits.
     */
    val color: Color,
)
