/*
 * Builds the player's side panels from small Compose pieces. SidePanel draws a fixed-width column
 * with a header and scrollable content, moves focus into itself one frame after it appears, and
 * cancels focus moves in any of the four arrow directions, though other directions such as Next or
 * Previous are not blocked. Inside it, PanelSection puts content under a caption, PanelList turns
 * PanelChoice items into PanelOption rows, and PanelChips lays out PanelChip items in a row.
 * Options and chips each keep their own focus flag and pick colours with focus first, then
 * selection, then the default. The remaining pieces only display data and take no input.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle.Background
import ru.elnoto.sleepyowl.ui.components.FocusStyle
import ru.elnoto.sleepyowl.ui.components.MinimalScrolling
import ru.elnoto.sleepyowl.ui.components.SecondaryButton
import ru.elnoto.sleepyowl.ui.components.focusCard
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/**
 * Focus look for PanelOption rows: no scaling, with a corner of 7.dp to match the row's own
 * RoundedCornerShape(7.dp), a thin ring and a single glow.
 */
val OptionFocus = FocusStyle(
    scale = 1f, corner = 7.dp, ring = 0.5.dp,
    glows = listOf(FocusStyle.Glow(15.dp, 0.dp, Color(0x737C5CFF))),
)
/**
 * Focus look for PanelChip: no scaling, with a corner of 15.dp to match the chip's pill shape, and
 * the glow list shared with buttons from FocusStyle.
 */
val ChipFocus = FocusStyle(
    scale = 1f, corner = 15.dp,
    glows = FocusStyle.ButtonGlows,
)

/** Направления, в которых фокус не выпускается из боковой панели. */
val TRAPPED = setOf(FocusDirection.Left, FocusDirection.Right, FocusDirection.Up, FocusDirection.Down)


/** Строки «ключ / значение» с цветной точкой. */
@Composable
fun InfoRows(rows: List<InfoRow>) {
    // Each row has a 5.dp dot, a key column fixed at 75.dp wide and a value that fills the rest;
    // an empty list draws an empty column.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        rows.forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .drawBehind {
                        // Hairline at the bottom of each row: its top is 0.5.dp above the row's
                        // height, so the 0.5.dp rectangle ends exactly on the bottom edge. It is
                        // placed before the padding, so it spans the full padded row.
                        drawRect(
                            color = AppColors.BorderSubtle,
                            topLeft = Offset(0f, size.height - 0.5.dp.toPx()),
                            size = Size(size.width, 0.5.dp.toPx()),
                        )
                    }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(5.dp).background(row.color, CircleShape))
                BasicText(
                    text = row.key,
                    style = AppType.MonoMeta.copy(color = PanelColors.SectionTitle, fontSize = 10.sp),
                    modifier = Modifier.padding(start = 7.dp).width(75.dp),
                )
                // weight(1f) gives the value whatever width the dot and key leave; long values
                // wrap to a second line and are then cut with an ellipsis.
                BasicText(
                    text = row.value,
                    style = AppType.MonoMeta.copy(color = OsdColors.Text, fontSize = 10.sp),
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * Pill-shaped choice, 30.dp high. In both when blocks focus outranks selection, so a chip that is
 * both focused and selected shows the focus fill and border, and its label switches to the
 * on-focus colour.
 */
@Composable
fun PanelChip(
    c: PanelChoice,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val active = c.selected
    // Remembered per chip and written only by onFocusChanged below; it changes colours only and
    // never touches the choice's selected state.
    var hasFocus by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(15.dp)
    Row(
        modifier = modifier
            .focusCard(ChipFocus)
            .height(30.dp)
            .background(
                when {
                    hasFocus -> AppColors.FocusFill
                    active -> PanelColors.Selected
                    else -> PanelColors.Option
                },
                shape,
            )
            .border(
                0.5.dp,
                when {
                    hasFocus -> AppColors.FocusFill
                    active -> PanelColors.SelectedBorder
                    else -> PanelColors.OptionBorder
                },
                shape,
            )
            .onFocusChanged { hasFocus = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The colour swatch appears only when the choice carries one; a null swatch leaves only
        // the label.
        c.swatch?.let { sw ->
            Box(
                modifier = Modifier
                    .size(9.dp)
                    .background(sw, CircleShape)
                    .border(0.5.dp, Color(0x4D000000), CircleShape),
            )
        }
        BasicText(
            text = c.label,
            style = AppType.Button.copy(
                color = if (hasFocus) AppColors.OnFocusFill else OsdColors.Text,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Normal,
            ),
        )
    }
}

/**
 * Lays out the chips in one row in list order and passes the tapped PanelChoice back through
 * onPick; the highlight comes only from each choice's selected field, so it changes only when the
 * caller supplies new choices.
 */
@Composable
fun PanelChips(chips: ArrayList<PanelChoice>, onPick: (PanelChoice) -> Unit) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        chips.forEach { c ->
            PanelChip(c, { onPick(c) })
        }
    }
}

/** Кнопка «Закрыть» панели. */
@Composable
fun PanelCloseButton(onClose: () -> Unit, modifier: Modifier = Modifier) {
    // Uses the shared secondary button with a fixed label and passes the caller's modifier through
    // unchanged.
    SecondaryButton("Закрыть", onClose, modifier)
}

/** Список вариантов: запрос фокуса вешается на выбранный вариант, а без него — на первый. */
@Composable
fun PanelList(
    choices: List<PanelChoice>,
    firstFocusRequester: FocusRequester?,
    onPick: (PanelChoice) -> Unit,
) {
    // Takes the first selected choice and falls back to the first item if none is selected; an
    // empty list gives null, so no requester is attached. Example: A, B (selected), C gives B; A,
    // B, C with nothing selected gives A.
    val initial = choices.firstOrNull { it.selected } ?: choices.firstOrNull()
    choices.forEach { c ->
        var mod: Modifier = Modifier
        // The identity check (===) means only that one instance gets the requester, even if other
        // choices compare equal to it; with a null requester, no row gets one.
        if (c === initial && firstFocusRequester != null) mod = mod.focusRequester(firstFocusRequester)
        PanelOption(
            choice = c,
            onClick = { onPick(c) },
            modifier = mod,
        )
    }
}

/** Мелкий пояснительный текст в панели. */
@Composable
fun PanelNote(text: String) {
    BasicText(text, style = AppType.Body.copy(color = AppColors.TextDim, fontSize = 10.5.sp, lineHeight = 15.sp))
}

/** Вариант списка: радио-точка, подпись и необязательная деталь справа. */
@Composable
fun PanelOption(
    choice: PanelChoice,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val active = choice.selected
    // Set by onFocusChanged below and used only to pick colours.
    var hasFocus by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(7.dp)
    // Full-width row, 42.dp high. As in PanelChip, focus colours win over selected ones, so while
    // the row is focused the radio dot is the only sign that it is selected.
    Row(
        modifier = modifier
            .focusCard(OptionFocus)
            .fillMaxWidth()
            .height(42.dp)
            .background(
                when {
                    hasFocus -> PanelColors.Focused
                    active -> PanelColors.Selected
                    else -> PanelColors.Option
                },
                shape,
            )
            .border(
                0.5.dp,
                when {
                    hasFocus -> AppColors.Accent
                    active -> PanelColors.SelectedBorder
                    else -> PanelColors.OptionBorder
                },
                shape,
            )
            .onFocusChanged { hasFocus = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Radio mark: a 13.dp ring in the accent colour when selected and the ring colour
        // otherwise, with a 6.dp filled dot inside only when selected.
        Box(
            modifier = Modifier
                .size(13.dp)
                .border(1.dp, if (active) AppColors.Accent else PanelColors.Ring, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (active) Box(Modifier.size(6.dp).background(AppColors.Accent, CircleShape))
        }
        // weight(1f) lets the label shrink and end in an ellipsis on one line, so the optional
        // detail keeps its full width at the right end.
        BasicText(
            text = choice.label,
            style = AppType.BodyLarge.copy(color = AppColors.Text, fontWeight = FontWeight.Medium),
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The detail is drawn only when present; without it the label runs to the row's end.
        if (choice.detail != null) {
            BasicText(
                text = choice.detail,
                style = AppType.MonoCaption.copy(fontSize = 10.sp),
                maxLines = 1,
            )
        }
    }
}

/** Секция с мелким моноширинным заголовком. */
@Composable
fun PanelSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The caption comes first, then the content in an inner column 7.dp below it with 4.dp between
    // children; the content lambda runs in ColumnScope, so children can use column modifiers such
    // as weight or align.
    Column(horizontalAlignment = Alignment.Start) {
        BasicText(
            text = title,
            style = AppType.MonoCaption.copy(color = PanelColors.SectionTitle, letterSpacing = 0.1.em),
        )
        Column(
            modifier = Modifier.padding(top = 7.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * Боковая панель поверх видео: шапка с цветной точкой, заголовком и бейджем,
 * ниже — прокручиваемое содержимое.
 */
@Composable
fun SidePanel(
    title: String,
    dotColor: Color,
    badge: String,
    initialFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Через кадр после открытия переводим фокус в панель.
    LaunchedEffect(Unit) {
        // Waiting one frame lets the panel's content compose and attach its focus requester before
        // requestFocus runs. The effect is keyed on Unit, so it runs once each time the panel
        // enters composition.
        withFrameNanos { }
        // Any throwable from requestFocus, such as the one raised when the requester is not yet
        // attached to a node, is swallowed, so the panel still opens, just without moving focus.
        try { initialFocusRequester.requestFocus() } catch (_: Throwable) { }
    }
    // focusGroup держит фокус внутри панели; стрелки наружу отменяются через onExit.
    Column(modifier.fillMaxHeight().width(350.dp).background(PanelColors.Background)
        .drawBehind {
            // Тонкая линия по левому краю панели.
            drawRect(
                color = PanelColors.Edge,
                size = Size(0.5.dp.toPx(), size.height),
            )
        }
        .focusProperties { onExit = { if (requestedFocusDirection in TRAPPED) cancelFocusChange() } }
        .focusGroup()
    ) {
        // Header row, 36.dp high, with a bottom hairline drawn the same way as in InfoRows; the
        // title takes the free width, so the badge stays at the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .background(PanelColors.Header)
                .drawBehind {
                    drawRect(
                        color = PanelColors.HeaderLine,
                        topLeft = Offset(0f, size.height - 0.5.dp.toPx()),
                        size = Size(size.width, 0.5.dp.toPx()),
                    )
                }
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(7.dp).background(dotColor, CircleShape))
            BasicText(title, style = AppType.MonoLabel.copy(color = AppColors.TextSecondary, letterSpacing = 0.1.em), modifier = Modifier.weight(1f))
            BasicText(badge, style = AppType.MonoCaption.copy(color = PanelColors.SectionTitle))
        }
        // Only the content is inside MinimalScrolling; the header row sits outside it above.
        MinimalScrolling(14.dp) {
            content()
        }
    }
}

/** Карточка режима потока: заголовок цветом режима и причина. */
@Composable
fun StreamModeCard(mode: StreamMode) {
    // A direct mode is shown in green and any other mode in orange; the same colour is used for
    // both the border and the title.
    val accent = if (mode.direct) AppColors.Green else AppColors.Orange
    val shape = RoundedCornerShape(7.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(0.5.dp, accent, shape)
            .padding(horizontal = 11.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText(mode.title, style = AppType.Section.copy(color = accent, fontWeight = FontWeight.Bold))
        BasicText(
            mode.reason,
            style = AppType.Body.copy(color = AppColors.TextMuted),
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/** Превью субтитров на тёмном фоне с текущим стилем. */
@Composable
fun SubtitlePreview(style: SubtitleStyle, hasContent: Boolean) {
    val shape = RoundedCornerShape(7.dp)
    // The gradient background is fixed and does not depend on the style; the text is
    // bottom-centred and raised 11.dp above the lower edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(85.dp)
            .background(Brush.linearGradient(listOf(Color(0xFF2B4A66), Color(0xFF16233A), Color(0xFF241B36))), shape)
            .border(0.5.dp, PanelColors.Edge, shape)
            .padding(bottom = 11.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The sample text depends only on hasContent, but the style still applies when subtitles
        // are off, so the off message also shows the chosen colour, size and background.
        val sample = if (hasContent) {
            "— Ты слышишь? Сигнал снова идёт со дна."
        } else {
            "Субтитры выключены"
        }
        // Подложка только для стиля BOX.
        val boxModifier = if (style.background == Background.BOX)
            // Semi-opaque black box behind the text for BOX only; the padding is added after the
            // background, so the box reaches 7.dp to each side of the glyphs and 2.dp above and
            // below them.
            Modifier.background(Color(0xB8000000), RoundedCornerShape(3.dp))
        else Modifier

        // Font size and line height are both multiplied by the style's size scale, which keeps the
        // 13:16 ratio: a scale of 1.5 gives 19.5.sp text on a 24.sp line. Color(style.color)
        // builds the colour directly from the style's stored value.
        BasicText(
            text = sample,
            style = AppType.Body.copy(
                color = Color(style.color),
                fontSize = 13.sp * style.size.scale,
                fontWeight = FontWeight.SemiBold,
                shadow = if (style.background == Background.SHADOW) {
                    // Drop shadow only for the SHADOW background; its offset and blur radius are
                    // given in pixels, not dp, so they look smaller on denser screens.
                    Shadow(offset = Offset(0f, 2f), blurRadius = 6f, color = Color.Black)
                } else null,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp * style.size.scale,
            ),
            modifier = boxModifier.padding(horizontal = 7.dp, vertical = 2.dp),
        )
    }
}
