package ru.elnoto.sleepyowl.ui.player

import androidx.compose.ui.graphics.Color

/**
 * One chip of the OSD row: dot is a Compose Color compared bit for bit.
 */
data class OsdChipModel(val dot: Color, val key: String, val label: String)
