/*
 * Lays out the child at a fixed pixel width derived from a dp number while the parent gets the
 * whole available width, with the child placed at the start edge.
 */
package ru.elnoto.sleepyowl.ui.components

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/** Measures the child at a fixed width and reports the full available width. */
internal class FixedWidthMeasure(
    private val size: Float,
) : Function3<MeasureScope, Measurable, Constraints, MeasureResult> {
    override fun invoke(
        scope: MeasureScope,
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        // The dp number is turned into pixels with the scope's density, so 200 at density 2 gives
        // 400 px.
        val px = scope.run { size.dp.roundToPx() }
        // Min and max width are both set to px, so the child's width is exactly px, while its
        // height rules stay those of the parent.
        val cell = measurable.measure(
            constraints.copy(minWidth = px, maxWidth = px),
        )
        // The reported width is the parent's max, not the child's, so with maxWidth 1080 and px
        // 400 the item takes 1080 and the child fills the first 400 from the start edge.
        return scope.layout(constraints.maxWidth, cell.height) { cell.placeRelative(0, 0) }
    }
}
