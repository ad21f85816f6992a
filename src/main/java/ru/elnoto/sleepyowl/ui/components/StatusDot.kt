/*
 * Draws a small filled circle in the given colour and, while pulsing is on, fades its alpha
 * between 1 and 0.3 in a loop. The alpha lives in a remembered float state that the effect's
 * animation callbacks write and the draw block reads.
 */
package ru.elnoto.sleepyowl.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun StatusDot(
    color: Color,
    pulsing: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 6.dp,
) {
    // The stored value survives recomposition. A restarted pulse still begins its first fade from
    // 1, whatever value the previous loop left here.
    val alpha = remember { mutableFloatStateOf(1f) }
    if (pulsing) {
        // One full pulse takes 1.6 s. The loop is cancelled when pulsing turns false and the
        // effect leaves composition.
        LaunchedEffect(Unit) {
            while (true) {
                animate(1f, 0.3f, animationSpec = tween(800)) { value, _ -> alpha.floatValue = value }
                animate(0.3f, 1f, animationSpec = tween(800)) { value, _ -> alpha.floatValue = value }
            }
        }
    }
    // Alpha is read inside drawBehind, so each animation frame only redraws the circle. When not
    // pulsing, the stored value is ignored and the dot is opaque.
    Spacer(modifier.size(size).drawBehind { drawCircle(color, alpha = if (pulsing) alpha.floatValue else 1f) })
}
