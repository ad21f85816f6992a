/*
 * Suspend helpers for a status dot and for lazy lists: an endless loop that pulses an alpha state,
 * and scroll calls to reach a given item.
 */
package ru.elnoto.sleepyowl.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.layout.LazyLayoutSemanticsModifierNode
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max

// Pulses the alpha between 0.25 and 1 until cancelled, then restores full opacity
private suspend fun pulseAlpha(state: ParcelableSnapshotMutableFloatState) {
    try {
        var i = 0
        while (true) {
            // One cycle takes 12 steps, which at 120 ms per step is 1.44 s; i=0 gives 1.0 and i=6
            // gives 0.25.
            state.floatValue = 0.625f + 0.375f * cos(i * PI / 6.0).toFloat()
            i++
            delay(120)
        }
    } finally {
        // This runs when delay throws on cancellation, so the dot never stays dimmed.
        state.floatValue = 1f
    }
}

private suspend fun LazyLayoutSemanticsModifierNode.scrollToIndex(index: Int) {
    state.scrollToItem(index)
}

private suspend fun LazyListState.animateToPreviousItem(index: Int) {
    // Clamping means index 0 scrolls to item 0, not to -1.
    animateScrollToItem(max(index - 1, 0))
}
