/*
 * Builds the bottom drawer of the player: a handle, a header row with a page button, and below it
 * either a scrolling row of the season's episode cards or a movie details panel. PlayerDrawer
 * picks the mode: episodes show only when info says the item is an episode and a season is given.
 * It then routes focus: the caller's episodeFocusRequester goes on the current episode card in
 * episode mode, or on the page button otherwise, and a launched effect keeps requesting it. UP
 * from the row moves focus to the page button, and UP on the button calls onDrawerDownKey.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.util.UUID
import ru.elnoto.sleepyowl.ui.components.AppIcon
import ru.elnoto.sleepyowl.ui.components.FocusStyle
import ru.elnoto.sleepyowl.ui.components.ImageShade
import ru.elnoto.sleepyowl.ui.components.Icon
import ru.elnoto.sleepyowl.ui.components.RemoteImage
import ru.elnoto.sleepyowl.ui.components.Avatar
import ru.elnoto.sleepyowl.ui.components.ProgressLine
import ru.elnoto.sleepyowl.ui.components.focusCard
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/** Opaque drawer background. */
val DrawerBackground = Color(0xFF0C0D14)

/**
 * Drawer at the bottom of the player: 210 dp tall, full width, top corners 14 dp.
 * Shows the season's episode row for an episode, otherwise details about the movie.
 */
@Composable
fun PlayerDrawer(
    info: PlayerInfo?,
    episodes: SeasonEpisodes?,
    currentEpisodeId: UUID,
    watchProgress: Float,
    episodeFocusRequester: FocusRequester,
    /** Invoked when DPAD_UP is pressed on the page button. */
    onDrawerDownKey: () -> Unit,
    onOpenPage: () -> Unit,
    onEpisodeSelect: (EpisodeModel) -> Unit,
    modifier: Modifier,
) {
    // The episode row shows only for an episode.
    val shownEpisodes = episodes?.takeIf { info?.isEpisode == true }

    // Requester of the page button; UP from the episode row returns here.
    val pageFr = remember { FocusRequester() }
    // Focus the caller's requester once when the drawer opens, waiting a frame at a time until
    // the node carrying it is attached.
    LaunchedEffect(Unit) {
        // Each attempt that returns false waits one frame and tries again, so focus lands once the
        // carrying node is attached. The effect is keyed on Unit, so it runs once per entry into
        // composition, not when info or episodes change. If no composed card matches
        // currentEpisodeId, no node carries the requester and the loop retries every frame while
        // the drawer stays composed.
        while (!episodeFocusRequester.requestFocus(FocusDirection.Enter)) withFrameNanos { }
    }

    // The caller's modifier comes first in the chain, so its own modifiers act before the fixed
    // 210 dp height, the rounded background and the top hairline.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(210.dp)
            .background(DrawerBackground, RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
            // hairline along the top edge
            .drawBehind { drawLine(Color(0x14FFFFFF), Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1f) },
    ) {
        // grab handle
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A centred 32 by 2.5 dp bar under 6 dp of top padding.
            Box(
                modifier = Modifier
                    .size(width = 32.dp, height = 2.5.dp)
                    .background(Color(0xFF33384D), RoundedCornerShape(1.5.dp)),
            )
        }

        // section head — blue dot (episode) / accent dot (movie)
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 48.dp, top = 7.dp, end = 48.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot colour follows the same test as the content below, so the header always
            // matches the mode shown.
            Box(Modifier.size(6.dp).background(if (shownEpisodes != null) AppColors.Blue else AppColors.Accent, CircleShape))
            // In episode mode the label is the season's title; otherwise it is a fixed movie
            // heading.
            BasicText(if (shownEpisodes != null) shownEpisodes.title else "О ФИЛЬМЕ", style = AppType.MonoLabel.copy(color = AppColors.TextSecondary, letterSpacing = 0.1.em))
            // The grey stat falls back in order: the season's stat, then the movie title, then
            // null.
            val stat = when {
                shownEpisodes != null -> shownEpisodes.stat
                info != null -> info.title
                else -> null
            }
            // A null stat renders as an empty string. weight(1f) takes all width left over, which
            // keeps the hint and the page button at the row's end. Long stats are cut to one line
            // with an ellipsis.
            BasicText(stat.orEmpty(), style = AppType.MonoCaption.copy(color = Color(0xFF6F7592), fontSize = 9.5.sp), modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
            BasicText("▲ — свернуть", style = AppType.MonoCaption.copy(color = AppColors.TextFaint), modifier = Modifier.padding(end = 6.dp))

            // page button: carries the caller's requester only when there is no episode row
            val pageLabel = if (shownEpisodes != null) "К сериалу" else "Страница фильма"
            // pageFr is always attached, so UP from the row can always reach the button.
            // episodeFocusRequester is added only when no episode row exists, so in each mode just
            // one node carries it.
            val pageMod = Modifier
                .focusRequester(pageFr)
                .then(if (shownEpisodes == null) Modifier.focusRequester(episodeFocusRequester) else Modifier)
                .onPreviewKeyEvent { e ->
                    if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionUp) {
                        // UP is handled here and not passed on, so Compose does not also move
                        // focus upward from the button.
                        onDrawerDownKey()
                        // Returning true marks the key as consumed. Any other key, and key-up
                        // events, fall through to normal handling.
                        true
                    } else false
                }
            // The label depends on the mode, but the action is always onOpenPage.
            PagePill(pageLabel, onAction = onOpenPage, modifier = pageMod)
        }

        // content
        if (shownEpisodes != null) {
            // UP from the row moves focus to the page button.
            Box(Modifier.onPreviewKeyEvent { if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionUp) { runCatching { pageFr.requestFocus() }; true } else false }, contentAlignment = Alignment.TopStart) {
                // The Box's preview handler sees key events before the cards do, so UP pressed on
                // any card is consumed here. Any exception from requestFocus is swallowed by
                // runCatching, and the key still counts as handled.
                EpisodeRow(shownEpisodes, currentEpisodeId, watchProgress, episodeFocusRequester, onEpisodeSelect)
            }
        } else if (info != null) AboutMovie(info)
    }
}

/** Movie details with poster and a cast column. */
@Composable
fun AboutMovie(info: PlayerInfo) {
    // 48 dp side gutters; cast column 210 dp wide.
    Row(Modifier.fillMaxWidth().padding(start = 48.dp, end = 48.dp, top = 14.dp), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
        // The 100 by 150 dp poster is shifted 3 dp left into the 48 dp gutter.
        RemoteImage(info.poster, 7.dp, Modifier.offset(x = (-3).dp).size(width = 100.dp, height = 150.dp))
        // weight(1f) gives the text column all the width between the poster and the optional cast
        // column.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
                // Shared base style for the meta line; the rating and age chips derive their own
                // styles from it.
                val m = AppType.BodyLarge.copy(color = AppColors.TextSecondary, fontSize = 11.5.sp)
                info.rating?.let { BasicText(it, style = m.copy(color = AppColors.Yellow, fontWeight = FontWeight.SemiBold)) }
                // The age chip gets a thin border plus inner padding. It is skipped entirely when
                // age is null.
                info.age?.let { BasicText(it, style = m.copy(fontSize = 9.5.sp), modifier = Modifier.border(0.5.dp, Color(0xFF4A4F68), RoundedCornerShape(3.dp)).padding(horizontal = 5.dp, vertical = 1.dp)) }
                // listOfNotNull drops the missing fields. For example, with no runtime only year
                // and genres render, 9 dp apart.
                listOfNotNull(info.year, info.runtime, info.genres).forEach { BasicText(it, style = m, maxLines = 1) }
            }
            // The description is capped at three lines with an ellipsis.
            info.description?.let { BasicText(it, style = AppType.Body.copy(color = AppColors.TextSecondary, fontSize = 12.sp, lineHeight = 18.sp), overflow = TextOverflow.Ellipsis, maxLines = 3, modifier = Modifier.padding(top = 8.dp)) }
            info.director?.let { BasicText("Режиссёр: $it", style = AppType.Body.copy(color = AppColors.TextDim, fontSize = 10.5.sp), maxLines = 1, modifier = Modifier.padding(top = 7.dp)) }
        }
        // The cast column appears only when the list is non-empty. Every member is rendered, even
        // though the drawer's height is fixed.
        if (info.cast.isNotEmpty()) Column(Modifier.width(210.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            BasicText("В РОЛЯХ", style = AppType.MonoCaption.copy(color = Color(0xFF6F7592), letterSpacing = 0.1.em))
            Spacer(Modifier.height(1.dp))
            info.cast.forEach { member ->
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A member without an image gets an Avatar built from name, key and letters,
                    // at the same 24 dp size.
                    if (member.image != null) RemoteImage(member.image, 12.dp, Modifier.size(24.dp))
                    else Avatar(member.name, member.key, 24.dp, AppType.MonoBadge.copy(color = Color.White, fontSize = 9.sp), label = member.letters)
                    BasicText(member.name, style = AppType.CardTitle.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold), overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }
    }
}

/** One episode card, 180×101 dp. */
@Composable
fun EpisodeCard(model: EpisodeModel, isCurrent: Boolean, progress: Float?, onAction: () -> Unit, modifier: Modifier) {
    // The outer column is fixed at 180 dp, so the title below is cut to the card's width.
    Column(Modifier.width(180.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The caller's modifier comes first. For the current card it carries the focus requester,
        // ahead of focusCard, the size, the current-episode border and the click handler.
        Box(
            modifier
                .focusCard(EpisodeFocus)
                .size(width = 180.dp, height = 101.dp)
                .then(if (isCurrent) Modifier.border(1.dp, Color(0xFF8B7DFF), RoundedCornerShape(8.dp)) else Modifier)
                .clickable(onClick = onAction),
            contentAlignment = Alignment.TopStart,
        ) {
            // EpisodeShade darkens the bottom of the image so the duration and progress line stay
            // readable.
            RemoteImage(model.image, 8.dp, Modifier.fillMaxSize(), EpisodeShade)
            BasicText(model.number, style = AppType.MonoMeta.copy(color = Color(0xE0FFFFFF), fontSize = 18.sp, fontWeight = FontWeight.SemiBold), modifier = Modifier.padding(start = 8.dp, top = 6.dp))
            // corner badge — label / fg / bg
            val badge = when {
                // Badge priority is current, then watched, then new. A watched episode that is
                // playing shows the current badge, and one that is both watched and new shows the
                // check.
                isCurrent -> Triple("СЕЙЧАС", Color.White, AppColors.AccentStrong)
                model.watched -> Triple("✓", AppColors.Green, Color(0xBF0A0B10))
                model.isNew -> Triple("НОВАЯ", AppColors.Pink, Color(0xBF0A0B10))
                else -> null
            }
            // With no badge, the top-right corner stays empty.
            if (badge != null) {
                val (label, fg, bg) = badge
                // 0.5dp border on the other badges, none for "now playing".
                BasicText(label, style = AppType.MonoBadge.copy(color = fg), modifier = Modifier.align(Alignment.TopEnd).padding(7.dp).background(bg, RoundedCornerShape(3.5.dp)).then(if (isCurrent) Modifier else Modifier.border(0.5.dp, fg, RoundedCornerShape(3.5.dp))).padding(horizontal = 5.dp, vertical = 2.dp))
            }
            // The duration sits bottom-left. It is omitted when null.
            model.duration?.let { BasicText(it, style = AppType.MonoMeta.copy(color = Color(0xFFD9DCEC), fontSize = 9.sp), modifier = Modifier.align(Alignment.BottomStart).padding(start = 8.dp, bottom = 8.dp)) }
            // The bar shows only for a positive progress, so null or 0 hides it.
            if (progress != null && progress > 0f) ProgressLine(progress, Modifier.align(Alignment.BottomStart).padding(horizontal = 6.dp, vertical = 4.dp).fillMaxWidth().height(3.dp))
        }
        // Watched titles are muted, except on the current card, which keeps full text colour.
        BasicText(model.title, style = AppType.PosterTitle.copy(color = if (model.watched && !isCurrent) AppColors.TextMuted else AppColors.Text), overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.padding(top = 7.dp))
    }
}

/** Episode card focus: scale 1.06. */
val EpisodeFocus = FocusStyle(1.06f, 8.dp)

/** Page pill focus with the button glows. */
val PillFocus = FocusStyle(1.0f, 15.dp, glows = FocusStyle.ButtonGlows)

/** Card image shade: dark at the bottom, fading out upward. */
val EpisodeShade = ImageShade(
    0.6f,
    listOf(0f to Color(0xB306070C), 1f to Color.Transparent),
)

/**
 * Lays out the season's episodes in a horizontally scrolling LazyRow, scrolled so the current
 * episode opens near the start.
 */
@Composable
fun EpisodeRow(
    episodes: SeasonEpisodes,
    currentEpisodeId: UUID,
    watchProgress: Float,
    episodeFocusRequester: FocusRequester,
    onEpisodeSelect: (EpisodeModel) -> Unit,
) {
    val list = episodes.episodes
    // indexOfFirst gives -1 when the current episode is not in the list; the coerce maps that to
    // 0.
    val currentIndex = list.indexOfFirst { it.id == currentEpisodeId }.coerceAtLeast(0)
    // Starts one card before the current one so the previous episode peeks in. For example, a
    // current index of 4 gives a first visible index of 3, and 0 stays 0.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = (currentIndex - 1).coerceAtLeast(0))
    // The 48 dp content padding lines the first card up with the header's gutters.
    LazyRow(Modifier.fillMaxWidth().padding(top = 13.dp), state = listState, contentPadding = PaddingValues(horizontal = 48.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // key by episode id
        items(list, key = { it.id }) { ep ->
            val isCurrent = ep.id == currentEpisodeId
            // The current card shows the player's live watchProgress; every other card shows its
            // stored progress.
            val progress = if (isCurrent) watchProgress else ep.progress
            // Only the current card carries the requester that PlayerDrawer's launched effect
            // keeps asking for focus.
            EpisodeCard(
                model = ep,
                isCurrent = isCurrent,
                progress = progress,
                onAction = { onEpisodeSelect(ep) },
                modifier = if (isCurrent) Modifier.focusRequester(episodeFocusRequester) else Modifier,
            )
        }
    }
}

/** Pill-shaped page button with a trailing chevron. */
@Composable
fun PagePill(label: String, onAction: () -> Unit, modifier: Modifier) {
    // Local focus flag, set by onFocusChanged and read by both the background and the content
    // colours.
    var focused by remember { mutableStateOf(false) }
    // Filled when focused, OSD colours otherwise.
    Row(
        modifier
            .focusCard(PillFocus)
            .height(30.dp)
            .background(if (focused) AppColors.FocusFill else OsdColors.Fill, RoundedCornerShape(15.dp))
            .border(0.5.dp, if (focused) AppColors.FocusFill else OsdColors.Border, RoundedCornerShape(15.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onAction)
            .padding(start = 12.dp, end = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Text and chevron share one colour, so both flip together when focus changes.
        val content = if (focused) AppColors.OnFocusFill else OsdColors.Text
        BasicText(label, style = AppType.Button.copy(color = content, fontSize = 11.sp, fontWeight = FontWeight.Medium))
        Icon(AppIcon.ChevronRight, content, Modifier.size(10.dp), 2.4.dp)
    }
}
