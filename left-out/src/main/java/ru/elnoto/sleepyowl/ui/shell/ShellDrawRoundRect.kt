/*
 * Draws a rounded background of 8 dp corner radius behind the rail. Its width follows the progress
 * State, from 38 dp when closed to the full drawing width when open. Nothing is drawn while
 * visible is false.
 */
package ru.elnoto.sleepyowl.ui.shell

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp

class ShellDrawRoundRect(
    private val visible: Boolean,
    private val progress: State<Float>,
    private val color: Color,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        if (!visible) return
        // For example, if 38 dp is 76 px and the scope is 276 px wide, progress 0.5 gives railW =
        // 176 px.
        val railW = lerp(with(scope) { 38.dp.toPx() }, scope.size.width, progress.value)
        scope.drawRoundRect(
            color = color,
            topLeft = Offset.Zero,
            size = Size(railW, scope.size.height),
            cornerRadius = CornerRadius(with(scope) { 8.dp.toPx() }),
        )
    }
}
