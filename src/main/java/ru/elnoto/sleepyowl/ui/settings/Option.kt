/*
 * Pairs a value with a label, optional detail text and an optional colour swatch.
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.ui.graphics.Color

data class Option<out T>(
    val value: T,
    val label: String,
    val detail: String? = null,
    val swatch: Color? = null,
)
