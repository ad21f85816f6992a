/*
 * Draws a dashed rounded-rectangle outline into an offscreen bitmap sized to the draw area, then
 * returns a draw block that only paints that bitmap behind the content. The bitmap, paint and path
 * are all built inside invoke when the cached draw is created, so each frame just copies the
 * stored image.
 */
package ru.elnoto.sleepyowl.ui.components

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.max

private class DashedBorderDraw(
    private val color: Color,
    private val cornerRadius: Dp,
) : Function1<CacheDrawScope, DrawResult> {
    override fun invoke(scope: CacheDrawScope): DrawResult {
        // Rounding up lets the bitmap cover a fractional size, and the max with 1 keeps a
        // zero-size area valid, so a width of 0.0 becomes 1 and a width of 10.2 becomes 11.
        val width = max(1, ceil(scope.size.width).toInt())
        val height = max(1, ceil(scope.size.height).toInt())
        val outline = androidx.compose.ui.graphics.ImageBitmap(width, height)
        val strokeWidth = (1.dp * scope.density).value
        val p = Paint().apply {
            val native = asFrameworkPaint()
            native.isAntiAlias = true
            style = PaintingStyle.Stroke
            this.strokeWidth = strokeWidth
            color = this@DashedBorderDraw.color
            // Draws 6 dp dashes with 4 dp gaps, starting at phase 0, so at density 2 this is 12 px
            // on and 8 px off.
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf((6.dp * scope.density).value, (4.dp * scope.density).value),
                0f,
            )
        }
        val r = (cornerRadius * scope.density).value
        val c = Canvas(outline)
        // Inset by half the stroke so the dashed outline stays inside the bitmap
        val half = strokeWidth / 2f
        c.nativeCanvas.drawRoundRect(
            half,
            half,
            width - half,
            height - half,
            r,
            r,
            p.asFrameworkPaint(),
        )
        return scope.onDrawBehind {
            drawImage(outline)
        }
    }

}
