/*
 * Builds the draw cache for an icon by rasterizing its path into an offscreen bitmap the size of
 * the cache area. The returned draw result only paints that bitmap through IconsLambda4 variant 0,
 * so the path is not redrawn on every frame while the cache is kept.
 */
package ru.elnoto.sleepyowl.ui.components

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import kotlin.math.ceil

class IconsLambda2(
    val icon: AppIcon,
    val strokeWidth: Float,
    val color: Color,
) : (CacheDrawScope) -> DrawResult {

    override fun invoke(scope: CacheDrawScope): DrawResult {
        // Render the 24x24 icon path once into a bitmap covering the cache area.
        val width = ceil(scope.size.width).toInt().coerceAtLeast(1)
        // Sizes round up and are clamped to at least one pixel, so a bitmap can always be
        // allocated: a 47.3 x 0 area gives a 48 x 1 bitmap.
        val height = ceil(scope.size.height).toInt().coerceAtLeast(1)
        val bitmapSize = IntSize(width, height)
        val bitmap = ImageBitmap(bitmapSize.width, bitmapSize.height)
        // The smaller side sets the factor so the 24-unit path fits both axes: a 48 x 36 area
        // gives a factor of 1.5.
        val factor = scope.size.minDimension / 24f
        val style: DrawStyle = if (icon.stroked) {
            // The stroke is drawn inside the scale, so strokeWidth is in 24-unit icon space: a
            // width of 2 at factor 1.5 paints 3 pixels wide.
            Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
        } else {
            Fill
        }
        val drawScope = CanvasDrawScope()
        drawScope.draw(scope, scope.layoutDirection, Canvas(bitmap), bitmapSize.toSize()) {
            scale(factor, factor, Offset.Zero) {
                drawPath(icon.path, color, style = style)
            }
        }
        return scope.onDrawBehind(IconsLambda4(bitmap, 0))
    }
}
