/*
 * Produces a modifier that draws a caret over a legacy text field's content, or Modifier with
 * nothing added when no caret should show. A CursorAnimationState built from the blink setting
 * drives the caret's alpha, which restarts on each text or selection change, and the line is drawn
 * at the caret rectangle from the field's current layout.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.LocalCursorBlinkEnabled
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

// Anonymous класс для cursor modifier
internal class PlayerScreenCursorModifierLambda(
    private val color: SolidColor,
    private val state: LegacyTextFieldState,
    private val value: TextFieldValue,
    private val mapping: OffsetMapping
) : @Composable (Modifier) -> Modifier {
    @Composable
    override fun invoke(modifier: Modifier): Modifier {
        val booleanValue =
            LocalCursorBlinkEnabled.current
        // Keyed on the blink flag, so toggling it builds a fresh animation state instead of
        // keeping one made with the old setting.
        val state1 = remember(booleanValue) {
            androidx.compose.foundation.text.input.internal.CursorAnimationState(
                booleanValue,
            )
        }
        val selection = value.selection
        val zero = color.value == Color.Unspecified
        // The caret shows only when the window and the field both have focus, the selection is
        // collapsed (start equals end) and the color is specified.
        return if (LocalWindowInfo.current.isWindowFocused && state.hasFocus && selection.collapsed && !zero) {
            val annotatedString = value.annotatedString
            val range = selection
            // Keyed on text and selection, so each edit or caret move restarts the effect,
            // snapping the caret visible before blinking resumes.
            LaunchedEffect(annotatedString, range) {
                state1.snapToVisibleAndAnimate()
            }
            val drawLambda: ContentDrawScope.() -> Unit = remember(state1, mapping, value, state, color) {
                {
                    drawContent()
                    val cursorAlpha = state1.cursorAlpha
                    if (cursorAlpha != 0f) {
                        // Converts the raw text offset to the displayed-text offset, which is what
                        // the layout is measured in.
                        val offset = mapping.originalToTransformed(value.selection.start)
                        // With no layout result yet, Rect.Zero gives a zero-length line at the
                        // origin.
                        val cursorRect = state.layoutResult?.value?.getCursorRect(offset) ?: Rect.Zero
                        val x = cursorRect.left
                        drawLine(
                            color,
                            Offset(x, cursorRect.top),
                            Offset(x, cursorRect.bottom),
                            strokeWidth = 2.dp.toPx(),
                            alpha = cursorAlpha,
                        )
                    }
                }
            }
            modifier.drawWithContent(drawLambda)
        } else Modifier
    }
}
