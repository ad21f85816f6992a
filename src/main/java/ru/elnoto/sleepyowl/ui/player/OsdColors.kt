package ru.elnoto.sleepyowl.ui.player

import androidx.compose.ui.graphics.Color

object OsdColors {
    /**
     * Each value is a 32-bit ARGB colour written in decimal, with alpha in the top byte.
     */
    val Fill = Color(352321535)
    val Border = Color(620756991)
    val Text = Color(4293125618L)
    /**
     * Each pair is a gradient stop (position from 0 to 1, colour), and positions must rise.
     */
    val TopShade = listOf(0.0f to Color(3640985098L), 1.0f to Color(329226))
    /**
     * Three stops: 0, 0.4 and 1.
     */
    val BottomShade = listOf(0.0f to Color(329226), 0.4f to Color(2567243274L), 1.0f to Color(4144301578L))
}
