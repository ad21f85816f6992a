/*
 * Paints a prepared bitmap into a draw scope. Variant 1 stretches it to the scope size, while
 * variant 0 and any other value draw it at its own pixel size from the origin.
 */
package ru.elnoto.sleepyowl.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize

class IconsLambda4(val bitmap: ImageBitmap, val variant: Byte) : (DrawScope) -> Unit {

    override fun invoke(scope: DrawScope) {
        when (variant.toInt()) {
            0 -> scope.drawImage(bitmap)
            // Stretch the bitmap to the current draw size.
            1 -> scope.drawImage(bitmap, dstSize = IntSize(scope.size.width.toInt(), scope.size.height.toInt()))
            else -> scope.drawImage(bitmap)
        }
    }
}
