/*
 * Describes a shade of a given height built from position-and-color stops. Equality and hashing
 * use the height and the stop list, and cacheKey encodes the same data as text.
 */
package ru.elnoto.sleepyowl.ui.components

import androidx.compose.ui.graphics.Color

class ImageShade(val height: Float, val stops: List<Pair<Float, Color>>) {
    /**
     * Each stop becomes position:packedColor, so height 40 gives a key that starts with "40.0:".
     */
    val cacheKey: String = "$height:" + stops.joinToString(",") { "${it.first}:${it.second.value}" }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ImageShade) {
            return false
        }
        // compareTo counts two NaN heights as equal, unlike ==, which keeps equals consistent with
        // hashCode.
        return height.compareTo(other.height) == 0 && stops == other.stops
    }

    override fun hashCode(): Int {
        return height.hashCode() * 31 + stops.hashCode()
    }

    override fun toString(): String {
        return "ImageShade(height=$height, stops=$stops)"
    }
}
