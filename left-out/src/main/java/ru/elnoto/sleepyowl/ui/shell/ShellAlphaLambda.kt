/*
 * Runs one of several draw or graphics-layer callbacks, picked by classId, and reads the shared
 * progress State on every call so each pass uses the current animation value. Ids 0 and 4 draw
 * into a DrawScope. Id 0 paints a side rail that widens from 56 to 190 dp, with a border line and
 * a fading shadow. Id 4 draws a thin horizontal line that grows from 38 dp to the full width. Id 2
 * shifts a graphics layer 9 dp left and fades it out as progress rises, and any other id fades the
 * layer in.
 */
package ru.elnoto.sleepyowl.ui.shell

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import ru.elnoto.sleepyowl.ui.theme.AppColors

class ShellAlphaLambda(
    private val state: State<Float>,
    private val classId: Byte,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // Reading progress once here means every branch uses the same value within a single call.
        val progress = state.value
        when (classId.toInt()) {
            0 -> {
                val drawScope = p1 as DrawScope
                val compactWidth = with(drawScope) { 56.dp.toPx() }
                val expandedWidth = with(drawScope) { 190.dp.toPx() }
                // The width is linear in progress, so at 0.5 it is 56 + (190 - 56) * 0.5 = 123 dp,
                // converted to pixels.
                val width = androidx.compose.ui.util.lerp(compactWidth, expandedWidth, progress)
                val railColor = androidx.compose.ui.graphics.lerp(AppColors.Rail, AppColors.RailOpen, progress)
                drawScope.drawRect(
                    color = railColor,
                    topLeft = Offset.Zero,
                    size = Size(width, drawScope.size.height),
                )
                // The 1 px border starts at width - 1, so it sits on the rail's last pixel column.
                drawScope.drawRect(
                    color = AppColors.BorderSubtle,
                    topLeft = Offset(width - 1f, 0f),
                    size = Size(1f, drawScope.size.height),
                )
                // When the rail is fully closed, no shadow is drawn. At progress 1 the shadow
                // starts at 50% black at the rail edge and fades to transparent over 40 dp.
                if (progress > 0f) {
                    val shadowWidth = with(drawScope) { 40.dp.toPx() }
                    drawScope.drawRect(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                androidx.compose.ui.graphics.Color.Black.copy(alpha = progress * 0.5f),
                                androidx.compose.ui.graphics.Color.Transparent,
                            ),
                            startX = width,
                            endX = width + shadowWidth,
                        ),
                        topLeft = Offset(width, 0f),
                        size = Size(shadowWidth, drawScope.size.height),
                    )
                }
            }

            2 -> {
                val graphicsScope = p1 as ReusableGraphicsLayerScope
                // The shift stays at -9 dp, scaled by the layer's density, and only alpha follows
                // progress, so at 0.25 the layer is 75% opaque.
                graphicsScope.translationX = -9f * graphicsScope.graphicsDensity.density
                graphicsScope.alpha = 1f - progress
            }

            4 -> {
                val drawScope = p1 as DrawScope
                val railWidth = androidx.compose.ui.util.lerp(
                    with(drawScope) { 38.dp.toPx() },
                    drawScope.size.width,
                    progress,
                )
                // at least one pixel thick
                val lineThickness = with(drawScope) { 1.dp.toPx() }
                // The top is snapped down to a whole pixel at the vertical middle, so a height of
                // 101 gives y = 50.
                drawScope.drawRect(
                    color = AppColors.BorderSubtle,
                    topLeft = Offset(0f, (drawScope.size.height / 2f).toInt().toFloat()),
                    size = Size(railWidth, if (lineThickness < 1f) 1f else lineThickness),
                )
            }

            else -> (p1 as ReusableGraphicsLayerScope).alpha = progress
        }
        return Unit
    }
}
