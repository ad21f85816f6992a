package ru.elnoto.sleepyowl.ui.components

import androidx.compose.foundation.gestures.BringIntoViewSpec

/**
 * Scrolls by the smallest distance that shows the item with [marginPx] of space on both sides.
 */
internal class MinimalScrollingSpec(
    private val marginPx: Float
) : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        // Example: offset 900, size 100, margin 20 and container 1000 give start 880 and end 1020,
        // so it scrolls down 20.
        val targetStart = offset - marginPx
        val targetEnd = offset + size + marginPx

        // The item's top edge (with margin) is above the container: scroll up to reveal it.
        if (targetStart < 0f) {
            return targetStart
        }

        // The item's bottom edge (with margin) is below the container: scroll down by the overlap.
        if (targetEnd > containerSize) {
            // An item taller than the container gets targetStart, which aligns its top margin with
            // the container top.
            val scrollDown = targetEnd - containerSize
            // Scroll down, but never so far that the top of the focused item is hidden.
            return if (scrollDown > targetStart) targetStart else scrollDown
        }

        // If we've reached this line, the item is fully visible within the margins.
        return 0f
    }
}
