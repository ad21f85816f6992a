/*
 * Draws a circle centred in the draw area in a fixed color, with its alpha read from a snapshot
 * float state on every draw.
 */
package ru.elnoto.sleepyowl.ui.components

import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

private class StatusCircleDraw(
    private val color: Color,
    private val state: ParcelableSnapshotMutableFloatState,
) : Function1<DrawScope, kotlin.Unit> {
    override fun invoke(scope: DrawScope) {
        scope.drawCircle(color = color, alpha = state.floatValue)
    }

}
