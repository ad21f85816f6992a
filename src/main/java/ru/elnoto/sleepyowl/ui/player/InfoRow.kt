package ru.elnoto.sleepyowl.ui.player

import androidx.compose.ui.graphics.Color

/**
 * One «key / value» row with a coloured dot; color is a Compose Color, so only an identical
 * value is equal.
 */
data class InfoRow(val color: Color, val key: String, val value: String)
