/*
 * Draws the segment skip button and a matching status notice as rounded pills that share one dark
 * fill and a faint border. SkipButton keeps its own focused flag, updated from the focus system,
 * and uses it to swap the fill, border and text colours to the focus palette. It also passes every
 * focus change on to the caller through onFocusChanged. The caller supplies the FocusRequester, so
 * the caller can move focus onto the button. SkipNotice only displays text and has no focus or
 * click handling.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.elnoto.sleepyowl.ui.components.FocusStyle
import ru.elnoto.sleepyowl.ui.components.focusCard
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

// ── Skip button + notice ─────────────────────────────────────────────────────

val SkipColor = Color(0xFF10121C)
val SkipBorder = Color(0x40FFFFFF)
/**
 * Applied through focusCard to the skip button only; SkipNotice does not use it.
 */
val SkipFocus = FocusStyle(1f, 20.dp, glows = listOf(FocusStyle.Glow(20.dp, 4.dp, Color(0xA67C5CFF))))

/**
 * Outlined pill button, 40dp high, filled with the focus colour while focused.
 */
@Composable
internal fun SkipButton(
    label: String,
    count: String,
    focus: FocusRequester,
    onClick: () -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    modifier: Modifier,
) {
    // Local copy of the focus state, kept so the drawing below can switch colours; it resets to
    // false if the button leaves composition.
    var isFocused by remember { mutableStateOf(false) }
    // Order matters: the background is drawn before the border, and padding comes last so it
    // insets only the text, not the clickable or focus area.
    Row(
        modifier = modifier
            .focusRequester(focus)
            .focusCard(SkipFocus)
            .height(40.dp)
            .background(if (isFocused) AppColors.FocusFill else SkipColor, RoundedCornerShape(20.dp))
            .border(
                0.5.dp,
                if (isFocused) AppColors.FocusFill else SkipBorder,
                RoundedCornerShape(20.dp)
            )
            .onFocusChanged { isFocused = it.isFocused; onFocusChanged(it.isFocused) }
            .clickable(onClick = onClick)
            .padding(horizontal = 17.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val fg = if (isFocused) AppColors.OnFocusFill else Color.White
        BasicText(
            text = label,
            style = AppType.Button.copy(color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
        )
        // The count reuses the label colour at 70% alpha, so it dims to match whichever palette is
        // active.
        BasicText(
            text = count,
            style = AppType.MonoMeta.copy(color = fg.copy(alpha = 0.7f), fontSize = 10.sp),
        )
    }
}

/** Compact status pill in the skip button's colours. */
@Composable
fun SkipNotice(text: String, modifier: Modifier) {
    // Shared by the background and the border so the outline follows the fill.
    val shape = RoundedCornerShape(16.dp)
    BasicText(
        text = text,
        style = AppType.MonoLabel.copy(color = AppColors.TextSecondary),
        modifier = modifier
            .background(SkipColor, shape)
            .border(0.5.dp, SkipBorder, shape)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    )
}
