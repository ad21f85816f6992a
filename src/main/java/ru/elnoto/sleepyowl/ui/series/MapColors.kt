package ru.elnoto.sleepyowl.ui.series

import androidx.compose.ui.graphics.Color

/**
 * Colors of the series episode map.
 */
object MapColors {
    val Watched = Color(0xFF3F8F63)
    val Empty = Color(0xFF33384D)
    val Label = Color(0xFF6F7592)
}
