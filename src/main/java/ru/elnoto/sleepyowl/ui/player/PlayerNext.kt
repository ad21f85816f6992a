/*
 * Renders the next-episode prompt shown in the player: a fixed-width card with a preview image, a
 * seconds countdown, the title, two action buttons and a thin bar that fills as the countdown runs
 * out. The caller owns all timing and passes in the remaining and total milliseconds on each
 * recomposition; the card only derives display values from them. NextEpisodeCard lays out the card
 * and delegates both actions to PromptButton, which keeps its own focus flag to pick colours. The
 * caller's focusRequester sits on the primary button, so it can send focus there.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import ru.elnoto.sleepyowl.ui.components.AppIcon
import ru.elnoto.sleepyowl.ui.components.FocusStyle
import ru.elnoto.sleepyowl.ui.components.Icon
import ru.elnoto.sleepyowl.ui.components.RemoteImage
import ru.elnoto.sleepyowl.ui.components.focusCard
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

// «Следующий эпизод» — карточка с обратным отсчётом и кнопками
// «Смотреть сейчас»/«Досмотреть титры».

// Фон и обводка карточки.
private val CardColor = Color(0xFF0E1018)
private val CardBorder = Color(0xFF6F63FF)

// Карточка следующей серии: превью, обратный отсчёт, кнопки и прогресс до автоперехода.
@Composable
fun NextEpisodeCard(
    episode: NextEpisode,
    timeLeftMs: Long,
    durationMs: Long,
    focusRequester: FocusRequester,
    onWatchNow: () -> Unit,
    onWatchCredits: () -> Unit,
    onFocusChange: (FocusState) -> Unit,
    modifier: Modifier,
) {
    // One shape instance is shared by background and border so the outline follows the same
    // corners.
    val shape = RoundedCornerShape(10.dp)
    // Ceiling division, so any partial second counts as a whole one: 1500 ms gives (1500+999)/1000
    // = 2, 1000 ms gives 1, and 0 gives 0; coercion keeps an overrun timer from showing a negative
    // number.
    val secondsLeft = ((timeLeftMs + 999) / 1000).coerceAtLeast(0)
    // Fraction of the countdown already elapsed: with durationMs 10000 and timeLeftMs 2500 this is
    // 1 - 0.25 = 0.75, clamped to 0..1 so the bar never under- or overdraws.
    val progress = (1f - timeLeftMs.toFloat() / durationMs).coerceIn(0f, 1f)

    // onFocusChange is attached to the whole column, so it receives focus changes coming from the
    // buttons inside it.
    Column(
        modifier
            .width(320.dp)
            .background(CardColor, shape)
            .border(0.5.dp, CardBorder, shape)
            .onFocusChanged(onFocusChange),
    ) {
        // Превью + подпись обратного отсчёта + название.
        Row(Modifier.padding(11.dp), Arrangement.spacedBy(11.dp), Alignment.Top) {
            // 104 by 58.5 dp is a 16:9 thumbnail.
            RemoteImage(episode.image, 6.dp, Modifier.size(104.dp, 58.5.dp))
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                BasicText(
                    text = "СЛЕДУЮЩАЯ ЧЕРЕЗ $secondsLeft С",
                    style = AppType.MonoLabel.copy(fontSize = 9.sp, letterSpacing = 0.08.em),
                )
                // Long titles are cut to two lines with an ellipsis so the card height stays
                // bounded.
                BasicText(
                    text = episode.title,
                    modifier = Modifier.padding(top = 5.dp),
                    style = AppType.Section.copy(fontSize = 13.sp, lineHeight = 16.sp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
        // Действия: на основную кнопку ставится focusRequester.
        Row(
            Modifier.padding(start = 11.dp, end = 11.dp, bottom = 11.dp),
            Arrangement.spacedBy(6.dp),
            Alignment.Top,
        ) {
            // weight(1f) lets the primary button take the width left over after the secondary one,
            // which is sized by its text.
            PromptButton(
                text = "Смотреть сейчас",
                primary = true,
                onClick = onWatchNow,
                modifier = Modifier.weight(1f).focusRequester(focusRequester),
            )
            PromptButton(
                text = "Досмотреть титры",
                primary = false,
                onClick = onWatchCredits,
            )
        }
        // Прогресс до автоперехода.
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(2.5.dp)
                .padding(horizontal = 10.dp)
                .drawBehind {
                    // The track is drawn first across the full width; the gradient is then painted
                    // over its left part.
                    drawRect(AppColors.ProgressTrack)
                    // The gradient width scales with progress, e.g. 0.75 of a 300-px bar paints
                    // 225 px.
                    drawRect(AppColors.ProgressGradient, size = Size(size.width * progress, size.height))
                },
        )
    }
}

// Кнопка подсказки: основная — с градиентом и значком, вторичная — полупрозрачная с тонкой
// обводкой; высота 34 у обеих.
private val PromptFocus = FocusStyle(scale = 1f, corner = 17.dp, glows = FocusStyle.ButtonGlows)

/**
 * Draws a 34 dp pill button whose look depends on primary and on a local focus flag that the
 * onFocusChanged modifier in its chain updates.
 */
@Composable
private fun PromptButton(
    text: String,
    primary: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    // A radius of half the height turns the ends into semicircles; it matches the 17 dp corner in
    // PromptFocus.
    val shape = RoundedCornerShape(17.dp) // полностью скруглённая при высоте 34
    val btn = modifier
        .focusCard(PromptFocus)
        .height(34.dp)
        .then(
            when {
                // Order matters: a primary button keeps its gradient whether or not it is focused,
                // and only a focused secondary button switches to the focus fill.
                primary -> Modifier.background(AppColors.PrimaryGradient, shape)
                focused -> Modifier.background(AppColors.FocusFill, shape)
                else -> Modifier
                    .background(OsdColors.Fill, shape)
                    .border(0.5.dp, OsdColors.Border, shape)
            },
        )
        .then(
            // Обводка основной кнопки в фокусе.
            if (primary && focused) Modifier.border(1.5.dp, Color(0xFFD9D2FF), shape) else Modifier,
        )
        .onFocusChanged { focused = it.isFocused }
        .clickable(onClick = onClick)
        .padding(horizontal = 14.dp)

    // Items are centred vertically so the icon and text line up inside the fixed 34 dp height.
    Row(btn, Arrangement.spacedBy(6.dp), Alignment.CenterVertically) {
        // A focused secondary button sits on the focus fill, so its text switches to the matching
        // foreground colour; the primary button always uses white.
        val fg = if (!primary && focused) AppColors.OnFocusFill else Color.White
        // Only the primary button shows the play icon.
        if (primary) Icon(AppIcon.Play, fg, Modifier.size(11.dp))
        BasicText(
            text = text,
            style = AppType.Button.copy(
                color = fg,
                fontSize = 12.sp,
                fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal,
            ),
        )
    }
}
