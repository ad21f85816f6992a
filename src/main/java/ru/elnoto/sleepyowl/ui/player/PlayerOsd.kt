/*
 * Builds the player's on-screen display pieces: an error card, a loading badge, a paused badge,
 * pill chips, round buttons, the play button, the top bar, a peek hint and a drawn seek timeline.
 * Every piece takes its Modifier from the caller, so the enclosing player layout decides where it
 * sits. The chip and circle button each keep a local focus flag, and that flag switches their
 * fill, border and content colour to the focus palette together. The play button has no such flag
 * and relies on focusCard with its own style. The timeline paints all its layers in one drawBehind
 * pass, mapping milliseconds to x positions against durationMs.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import ru.elnoto.sleepyowl.core.data.model.MediaSegment
import ru.elnoto.sleepyowl.ui.components.AppIcon
import ru.elnoto.sleepyowl.ui.components.FocusStyle
import ru.elnoto.sleepyowl.ui.components.Icon
import ru.elnoto.sleepyowl.ui.components.StatusDot
import ru.elnoto.sleepyowl.ui.components.focusCard
import ru.elnoto.sleepyowl.ui.shell.Clock
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/**
 * Fixed at 420dp wide. The message is capped at six lines with an ellipsis, so long error text
 * cannot stretch the card. The caller supplies the action buttons, which are laid out in a spaced
 * row.
 */
@Composable
internal fun ErrorCard(message: String, modifier: Modifier, actions: @Composable () -> Unit) {
    Column(
        modifier
            .width(420.dp)
            .background(AppColors.Surface, RoundedCornerShape(12.dp))
            .border(0.5.dp, AppColors.Border, RoundedCornerShape(12.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BasicText("Не удалось воспроизвести", style = AppType.Section.copy(fontWeight = FontWeight.Bold))
        BasicText(message, style = AppType.Body, overflow = TextOverflow.Ellipsis, maxLines = 6)
        Row(
            Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) { actions() }
    }
}

/**
 * Translucent pill with a pulsing accent dot and a fixed uppercase label, meant to be overlaid
 * while media is loading.
 */
@Composable
internal fun LoadingBadge(modifier: Modifier) {
    Row(
        modifier
            .background(Color(0xCC0A0B10), RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatusDot(color = AppColors.Accent, pulsing = true, modifier = Modifier)
        BasicText("ЗАГРУЗКА", style = AppType.MonoLabel.copy(color = AppColors.TextSecondary))
    }
}

/**
 * A 34dp pill showing the model's dot colour and label. The focus corner of 17dp is half the
 * height, so the focus outline follows the pill's round ends. onFocusChanged sits before clickable
 * in the chain so it observes the focus target that clickable adds; moved after it, focused would
 * stay false and the chip would never switch to the focus colours.
 */
@Composable
internal fun OsdChip(model: OsdChipModel, onClick: () -> Unit, modifier: Modifier) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(17.dp)
    Row(
        modifier
            .focusCard(ButtonFocus.copy(corner = 17.dp))
            .height(34.dp)
            .background(if (focused) AppColors.FocusFill else OsdColors.Fill, shape)
            .border(0.5.dp, if (focused) AppColors.FocusFill else OsdColors.Border, shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).background(model.dot, CircleShape))
        // One line, at most 170dp wide, so a long label ends in an ellipsis instead of widening
        // the chip.
        BasicText(
            model.label,
            style = AppType.Button.copy(
                color = if (focused) AppColors.OnFocusFill else OsdColors.Text,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Normal,
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 170.dp),
        )
    }
}

/**
 * Round button whose focus corner is size / 2, so the focus outline matches the circle; for
 * example, size 40dp gives a 20dp corner. The icon is white with a 2.2dp stroke and turns
 * OnFocusFill while focused, using the same local focus flag as OsdChip.
 */
@Composable
internal fun OsdCircleButton(
    icon: AppIcon,
    size: Dp,
    iconSize: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    val fill = if (focused) AppColors.FocusFill else OsdColors.Fill
    val shape = CircleShape
    Box(
        modifier
            .focusCard(ButtonFocus.copy(corner = size / 2))
            .size(size)
            .background(fill, shape)
            .border(0.5.dp, if (focused) AppColors.FocusFill else OsdColors.Border, shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, color = if (focused) AppColors.OnFocusFill else Color.White, modifier = Modifier.size(iconSize), strokeWidth = 2.2.dp)
    }
}

/**
 * Always filled with the primary gradient, with no local focus state. Its focused look comes
 * entirely from PlayFocus, whose 23dp corner is half of the 46dp size.
 */
@Composable
internal fun OsdPlayButton(playing: Boolean, onClick: () -> Unit, modifier: Modifier) {
    Box(
        modifier
            .focusCard(PlayFocus)
            .size(46.dp)
            .background(AppColors.PrimaryGradient, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The pause glyph is drawn one dp smaller than the play glyph.
        Icon(if (playing) AppIcon.Pause else AppIcon.Play, color = Color.White, modifier = Modifier.size(if (playing) 19.dp else 20.dp))
    }
}

/**
 * The text column takes weight 1f, so a long title shrinks and ellipsizes while the clock column
 * keeps its natural width at the right edge, 24dp away. A null subtitle or caption is left out
 * entirely rather than drawn as empty text.
 */
@Composable
internal fun OsdTop(label: String, title: String, subtitle: String?, caption: String?, modifier: Modifier) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
            BasicText(label, style = AppType.MonoLabel)
            BasicText(
                title,
                style = AppType.Hero.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.em),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 5.dp),
            )
            if (subtitle != null) {
                BasicText(
                    subtitle,
                    style = AppType.BodyLarge.copy(color = AppColors.TextSecondary),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top, modifier = Modifier.padding(start = 24.dp)) {
            Clock(style = AppType.Clock.copy(color = AppColors.Text, fontSize = 17.sp))
            if (caption != null) {
                BasicText(caption, style = AppType.MonoCaption.copy(fontSize = 10.sp), modifier = Modifier.padding(top = 3.dp))
            }
        }
    }
}

/**
 * Fixed 75dp translucent circle with a faint white rim and a pause icon.
 */
@Composable
internal fun PausedBadge(modifier: Modifier) {
    Box(
        modifier
            .size(75.dp)
            .background(Color(0x8C0A0B10), CircleShape)
            .border(0.5.dp, Color(0x33FFFFFF), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(AppIcon.Pause, Color.White, Modifier.size(28.dp))
    }
}

/**
 * Small dim chevron followed by the caller's text in a tiny mono caption.
 */
@Composable
internal fun PeekHint(text: String, modifier: Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(AppIcon.ChevronDown, AppColors.TextDim, Modifier.size(9.dp), strokeWidth = 2.4.dp)
        BasicText(text, style = AppType.MonoCaption.copy(fontSize = 9.5.sp, letterSpacing = 0.06.em))
    }
}

/**
 * Drawn as a 26dp-tall Spacer with a bar centred vertically: 3dp thick, or 7dp when focused.
 * Layers are painted in order: track, buffer, segments, played part, marks, then handle. Each
 * layer covers the ones before it.
 */
@Composable
internal fun Timeline(
    positionMs: Long,
    durationMs: Long,
    bufferedMs: Long,
    introMarksMs: List<Long>,
    segments: List<MediaSegment>,
    focused: Boolean,
    modifier: Modifier,
) {
    Spacer(
        modifier
            .fillMaxWidth()
            .height(26.dp)
            .drawBehind {
                val h = (if (focused) 7.dp else 3.dp).toPx()
                val y = (size.height - h) / 2
                val corner = CornerRadius(h / 2)
                val w = size.width
                // Maps a time to pixels clamped to [0, w]. If durationMs is zero or negative,
                // every time maps to 0, so nothing divides by zero. Example: w = 1000px and
                // durationMs = 60000 give 250px for 15000ms, while 90000ms clamps to 1000px.
                fun x(ms: Long): Float =
                    if (durationMs <= 0L) 0f else (ms.toFloat() / durationMs).coerceIn(0f, 1f) * w

                val slot = Size(w, h)

                // Unfilled track.
                drawRoundRect(Color(0x29FFFFFF), Offset(0f, y), slot, corner)

                // Buffered ahead of the playhead.
                if (bufferedMs > positionMs) {
                    // Starts at 0 rather than at the playhead. The opaque played bar drawn later
                    // covers the part behind the playhead, so only the stretch ahead stays
                    // visible.
                    drawRoundRect(Color(0x2EFFFFFF), Offset(0f, y), Size(x(bufferedMs), h), corner)
                }

                // Media segments as flat spans over the track.
                for (s in segments) {
                    val a = x(s.startMs)
                    val b = x(s.endMs)
                    // Flat rectangles without corners. They are painted before the played bar, so
                    // the already played part of a segment is hidden under it.
                    drawRect(SpanColor, Offset(a, y), Size(b - a, h))
                }

                // Played portion.
                val px = x(positionMs)
                // Skipped at zero width. The gradient's end x is held at least at 1px so the
                // gradient never has a zero span.
                if (px > 0f) {
                    drawRoundRect(
                        Brush.horizontalGradient(listOf(Color(0xFF4D8BFF), Color(0xFF9B6BFF)), 0f, px.coerceAtLeast(1f)),
                        Offset(0f, y),
                        Size(px, h),
                        corner,
                    )
                }

                // Marks inside the playable range, centred on their position.
                val markW = 1.5.dp.toPx()
                for (ms in introMarksMs) {
                    // Marks at or beyond durationMs are dropped. The rest are offset by half the
                    // mark width, so each mark is centred on its time and cuts across both the
                    // played and unplayed parts.
                    if (ms < durationMs) {
                        val mx = x(ms)
                        drawRect(Color(0xD90A0B10), Offset(mx - markW / 2, y), Size(markW, h))
                    }
                }

                // Handle.
                if (focused) {
                    // Shown only while focused, at the playhead: a 9.5dp translucent halo under a
                    // 7.5dp white disc. It is drawn last, so it sits above the marks.
                    val cx = px
                    val cy = size.height / 2
                    drawCircle(Color(0x80A594FF), radius = 9.5.dp.toPx(), center = Offset(cx, cy))
                    drawCircle(Color.White, radius = 7.5.dp.toPx(), center = Offset(cx, cy))
                }
            },
    )
}

/**
 * No scaling. Its 19dp corner is replaced at each use by the chip's 17dp or by half the circle
 * button's size.
 */
private val ButtonFocus = FocusStyle(scale = 1f, corner = 19.dp, glows = FocusStyle.ButtonGlows)
/**
 * Enlarges the play button by 6% on focus and adds a light ring and a single violet glow.
 */
private val PlayFocus = FocusStyle(
    scale = 1.06f,
    corner = 23.dp,
    ringColor = Color(0xFFD9D2FF),
    glows = listOf(FocusStyle.Glow(18.dp, 4.dp, Color(0xB37C5CFF))),
)

// Fill of the media segment spans on the timeline.
private val SpanColor = Color(0x598F6BFF)
