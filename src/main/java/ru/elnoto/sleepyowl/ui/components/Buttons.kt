/*
 * Draws the app's clickable controls and a read-only format label, all with fixed sizes and theme
 * colors. Each control starts its modifier chain with focusCard and a FocusStyle, then paints its
 * own fill and border and attaches the click handler. SecondaryButton, CircleButton and Chip keep
 * a remembered focused flag, set by onFocusChanged, that swaps fill, border and content colors to
 * the focus palette. PrimaryButton keeps its gradient and leaves focus feedback to focusCard. The
 * caller's modifier always comes first in each chain, so the sizes and padding set here are
 * applied after whatever the caller passes.
 */
package ru.elnoto.sleepyowl.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/**
 * Pill-shaped button: the 21dp corner is half the 42dp height, so both ends are fully round.
 * Passing icon = null gives a text-only button; by default a Play icon leads the label.
 */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: AppIcon? = AppIcon.Play) {
    Row(
        modifier
            .focusCard(PrimaryFocus)
            .height(42.dp)
            .background(AppColors.PrimaryGradient, RoundedCornerShape(21.dp))
            .clickable(onClick = onClick)
            .padding(start = 15.dp, end = 19.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, color = Color.White, modifier = Modifier.size(15.dp))
        }
        BasicText(text, style = AppType.Button.copy(color = Color.White, fontSize = 14.sp))
    }
}

/**
 * The same 42dp pill as PrimaryButton, but with a surface fill and a hairline border, and the text
 * centered in a Box rather than laid out in a Row.
 */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Set by the onFocusChanged below. That modifier sits before clickable, so it reports the
    // focus of the clickable's focus target and the colors follow real focus.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier
            .focusCard(LightFocus)
            .height(42.dp)
            .background(if (focused) AppColors.FocusFill else AppColors.SurfaceRaised, RoundedCornerShape(21.dp))
            .border(0.5.dp, if (focused) AppColors.FocusFill else AppColors.Border, RoundedCornerShape(21.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(text, style = AppType.Button.copy(
            color = if (focused) AppColors.OnFocusFill else Color(0xFFE3E5F2), fontSize = 13.sp, fontWeight = FontWeight.Normal))
    }
}

/**
 * The focus corner is size / 2, so the focus style matches the circle. With the default 42dp the
 * corner is 21dp and the icon is 42 × 0.36 ≈ 15.1dp. tint applies only while unfocused.
 */
@Composable
fun CircleButton(
    icon: AppIcon,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = AppColors.Text,
    size: Dp = 42.dp,
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier
            .focusCard(LightFocus.copy(corner = size / 2))
            .size(size)
            .background(if (focused) AppColors.FocusFill else AppColors.SurfaceRaised, CircleShape)
            .border(0.5.dp, if (focused) AppColors.FocusFill else AppColors.Border, CircleShape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, color = if (focused) AppColors.OnFocusFill else tint, modifier = Modifier.size(size * 0.36f)) }
}

/**
 * modifier has no default here, so every caller must pass one. The 29dp height with a 14.5dp
 * corner gives a pill.
 */
@Composable
fun Chip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    subtitle: String? = null,
    dotColor: Color? = null,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.5.dp)
    // Focus wins over selection: a focused, selected chip uses the focus colors for its text, fill
    // and border alike.
    val fg = when {
        focused -> AppColors.OnFocusFill
        selected -> AppColors.Text
        else -> AppColors.TextSecondary
    }
    Row(
        modifier
            .focusCard(FocusStyle(1.0f, 14.5.dp, glows = FocusStyle.ButtonGlows))
            .height(29.dp)
            .background(
                when {
                    focused -> AppColors.FocusFill
                    selected -> Color(0xFF211D4A)
                    else -> AppColors.SurfaceRaised
                },
                shape,
            )
            .border(
                0.5.dp,
                when {
                    focused -> AppColors.FocusFill
                    selected -> Color(0xFF7A6CFF)
                    else -> AppColors.Border
                },
                shape,
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (dotColor != null) {
            // Optional 9dp swatch before the label, outlined with a translucent dark ring.
            Box(Modifier.size(9.dp).background(dotColor, CircleShape).border(0.5.dp, Color(0x4D000000), CircleShape))
        }
        // The label is capped at 190dp and one line, then cut with an ellipsis. The subtitle below
        // has no width cap and no ellipsis.
        BasicText(
            text,
            Modifier.widthIn(max = 190.dp),
            style = AppType.Button.copy(color = fg, fontSize = 11.sp, fontWeight = FontWeight.Normal),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (subtitle != null) {
            // The subtitle reuses fg at 65% alpha, so it dims along with whichever state color the
            // label has.
            BasicText(
                subtitle,
                style = AppType.MonoCaption.copy(color = fg.copy(alpha = 0.65f), fontSize = 8.5.sp),
                maxLines = 1,
            )
        }
    }
}

@Composable
fun FormatBadge(text: String, modifier: Modifier = Modifier) {
    // Exact, case-sensitive string match: "4K" gets the blue color, while "4k" or "HDR10 " falls
    // through to the muted color like any unlisted label.
    val color = when (text) {
        "DV", "HDR", "HLG", "HDR10", "HDR10+" -> AppColors.Yellow
        "Atmos", "DTS:X", "TrueHD", "DTS", "FLAC", "5.1", "7.1" -> AppColors.Pink
        "4K" -> AppColors.Blue
        else -> AppColors.TextMuted
    }
    BasicText(
        text,
        modifier
            .border(0.5.dp, color, RoundedCornerShape(3.5.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
        style = AppType.MonoCaption.copy(color = color),
    )
}

/**
 * Focus style for PrimaryButton, with its own ring color and two glow layers in place of
 * ButtonGlows.
 */
val PrimaryFocus = FocusStyle(
    1.05f,
    21.dp,
    ringColor = Color(0xFFD9D2FF),
    glows = listOf(FocusStyle.Glow(18.dp, 4.dp, Color(0xA67C5CFF)), FocusStyle.Glow(50.dp, 0.dp, Color(0x594678FF))),
)
/**
 * Used by SecondaryButton and copied by CircleButton with its own corner. Chip builds a separate
 * style with the same glows.
 */
val LightFocus = FocusStyle(1.05f, 21.dp, glows = FocusStyle.ButtonGlows)
