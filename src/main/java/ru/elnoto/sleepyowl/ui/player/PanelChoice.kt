package ru.elnoto.sleepyowl.ui.player

import androidx.compose.ui.graphics.Color

/** One selectable row inside a player panel. */
data class PanelChoice(
    val key: String,
    val label: String,
    val detail: String? = null,
    val selected: Boolean = false,
    val swatch: Color? = null,
)
