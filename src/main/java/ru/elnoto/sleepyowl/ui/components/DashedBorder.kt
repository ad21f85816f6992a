package ru.elnoto.sleepyowl.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun Modifier.dashedBorder(color: Color, cornerRadius: Dp): Modifier = drawWithCache {
    // Built once per draw size: a 1 dp line, dashes are 6 dp on and 4 dp off.
    val stroke = Stroke(
        width = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
    )
    // Inset by half the stroke so the dashed outline stays inside the bounds.
    val half = stroke.width / 2f
    onDrawBehind {
        drawRoundRect(
            color,
            topLeft = Offset(half, half),
            size = Size(size.width - 2 * half, size.height - 2 * half),
            cornerRadius = CornerRadius(cornerRadius.toPx()),
            style = stroke,
        )
    }
}
