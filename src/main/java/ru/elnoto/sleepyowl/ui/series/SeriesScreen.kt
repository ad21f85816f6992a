/*
 * Builds the series page: a header with poster, metadata and action buttons, a bar map of all
 * seasons, a row of season chips, a lazily scrolled row of episode cards split by season dividers,
 * and a detail strip for the selected episode. SeriesScreen collects SeriesViewModel state and,
 * once an item is loaded, passes it to SeriesPage. SeriesPage owns a saveable SeriesSelection that
 * the chips, the map marker and the detail strip all read. Focusing a chip or card updates that
 * selection and scrolls the other row to match, while key handlers redirect D-pad up and down
 * between header, chips and episodes through moveFocus. Opening the track tray overlays
 * SeriesTray, and closing it sends focus back to the tracks button.
 */
package ru.elnoto.sleepyowl.ui.series

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.AppIcon
import ru.elnoto.sleepyowl.ui.components.CircleButton
import ru.elnoto.sleepyowl.ui.components.FocusStyle
import ru.elnoto.sleepyowl.ui.components.FormatBadge
import ru.elnoto.sleepyowl.ui.components.MinimalScrolling
import ru.elnoto.sleepyowl.ui.components.PrimaryButton
import ru.elnoto.sleepyowl.ui.components.ProgressLine
import ru.elnoto.sleepyowl.ui.components.RemoteImage
import ru.elnoto.sleepyowl.ui.components.focusCard
import ru.elnoto.sleepyowl.ui.details.Backdrop
import ru.elnoto.sleepyowl.ui.focus.Restore
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.rememberScreenFocus
import ru.elnoto.sleepyowl.ui.focus.remembered
import ru.elnoto.sleepyowl.ui.menu.LocalWatchMenu
import ru.elnoto.sleepyowl.ui.menu.WatchMenu
import ru.elnoto.sleepyowl.ui.menu.clickableWithMenu
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

@Composable
fun SeriesPage(
    series: Screen.Series,
    model: SeriesModel,
    state: SeriesState,
    focus: ScreenFocus,
    viewModel: SeriesViewModel,
    onSelect: (Int) -> Unit,
) {
    val episodes = model.episodes
    // Position of the episode the screen was opened for, if it is in the list.
    val openedIndex = remember(model.id) {
        episodes
            .indexOfFirst { it.id == series.episodeId }
            .takeIf { it >= 0 }
    }
    // Falls back to model.nextUp when the screen was not opened for a listed episode. nextUp can
    // be negative, as the onPlay guard below shows; then getOrNull returns null and the selection
    // starts at season 0 with that negative episode.
    val nextUpIndex = openedIndex ?: model.nextUp
    // The initializer runs only when nothing was restored through SeriesSelection.Saver, so a
    // later change to nextUp does not move an existing selection.
    val selection = rememberSaveable(saver = SeriesSelection.Saver) {
        SeriesSelection(episodes.getOrNull(nextUpIndex)?.season ?: 0, nextUpIndex)
    }
    // Clamped because the saved season can be out of range for the current model; with no seasons
    // the range collapses to 0..0 and the index is 0.
    val seasonIndex = selection.season.coerceIn(0, (model.seasons.size - 1).coerceAtLeast(0))
    // Starts the episode row one item before the target, so the item just before it leads the row.
    // For example, rowIndex 5 gives first visible item 4; a missing episode gives 0.
    val initialEpisode = episodes
        .getOrNull(nextUpIndex)
        ?.let { (it.rowIndex - 1).coerceAtLeast(0) }
        ?: 0
    val episodeRow = rememberLazyListState(initialEpisode)
    // Same one-item lead for the chips: selected season 3 opens with chip 2 first, and season 0
    // stays at 0.
    val seasonRow = rememberLazyListState((seasonIndex - 1).coerceAtLeast(0))
    val scope = rememberCoroutineScope()
    // Saveable, so an open tray stays open across recreation.
    val trackTray = rememberSaveable { mutableStateOf(false) }
    // Attached to the tracks button so closeTray can return focus to it.
    val tracksFocus = remember { FocusRequester() }

    // Focusing a season chip scrolls the episodes to that season.
    fun selectSeason(index: Int) {
        selection.season = index
        // Scrolls to rowIndex minus one, which is the season's divider, so the divider leads the
        // row. If firstEpisode is outside the episode list, nothing scrolls.
        episodes.getOrNull(model.seasons[index].firstEpisode)?.let { entry ->
            scope.launch { episodeRow.animateScrollToItem((entry.rowIndex - 1).coerceAtLeast(0)) }
        }
    }

    // Focusing an episode makes its season the selected one.
    fun selectEpisode(index: Int) {
        selection.episode = index
        // Takes the last season whose first episode is at or before the index, so seasons must be
        // ordered by firstEpisode. With first episodes 0, 10, 20 and index 14 this gives season 1;
        // an index below every start gives -1, clamped to 0.
        val season = model.seasons.indexOfLast { it.firstEpisode <= index }.coerceAtLeast(0)
        selection.season = season
        // Scrolls the chip row with the same one-chip lead used at startup.
        scope.launch { seasonRow.animateScrollToItem((season - 1).coerceAtLeast(0)) }
    }

    fun closeTray() {
        trackTray.value = false
        scope.launch {
            // Waits one frame after hiding the tray, so the focus request runs after the
            // recomposition that removes the tray.
            withFrameNanos { }
            tracksFocus.requestFocus()
        }
    }

    // The sections are stacked in one Box at fixed vertical offsets: the map at 183dp, the chips
    // at 220dp and the episodes at 254dp. The detail strip is aligned to the bottom.
    Box(Modifier.fillMaxSize()) {
        model.backdropUrl?.let { Backdrop(it) }
        Header(
            model = model,
            state = state,
            focus = focus,
            tracksFocus = tracksFocus,
            playInitial = openedIndex == null,
            onPlay = {
                if (model.nextUp >= 0) onSelect(model.nextUp)
            },
            onTracks = { trackTray.value = true },
            onFavorite = viewModel::toggleFavorite,
            modifier = Modifier.onPreviewKeyEvent { event ->
                if (!isDown(android.view.KeyEvent.KEYCODE_DPAD_DOWN, event) || model.seasons.isEmpty()) {
                    // Down from any header button goes to the selected season chip instead of the
                    // nearest focusable. The key is consumed; the focus moves once the chip is
                    // shown.
                    return@onPreviewKeyEvent false
                }
                // The key passed to moveFocus must match the "season-$index" key that SeasonChips
                // registers through remembered. The chip index is also its LazyRow position,
                // because the chip row has no dividers.
                scope.launch { moveFocus(seasonRow, seasonIndex, focus, "season-$seasonIndex") }
                true
            },
        )
        SeasonMap(
            model = model,
            selectedSeason = seasonIndex,
            selectedEpisode = { selection.episode },
            modifier = Modifier.offset(y = 183.dp).padding(horizontal = 60.dp).fillMaxWidth(),
        )
        // Clicking a chip moves focus to that season's first episode. Focusing a chip only selects
        // the season and scrolls.
        SeasonChips(
            model = model,
            selectedSeason = seasonIndex,
            state = seasonRow,
            focus = focus,
            onSelect = ::selectSeason,
            onOpen = { index ->
                episodes.getOrNull(model.seasons[index].firstEpisode)?.let { entry ->
                    scope.launch {
                        moveFocus(episodeRow, entry.rowIndex, focus, entry.key)
                    }
                }
            },
            modifier = Modifier.offset(y = 220.dp).onPreviewKeyEvent { event ->
                val entry = model.seasons.getOrNull(seasonIndex)?.let { episodes.getOrNull(it.firstEpisode) }
                // Down from a chip goes to the first episode of the selected season, not of the
                // chip that has focus. The event passes through when there is no such episode.
                if (!isDown(android.view.KeyEvent.KEYCODE_DPAD_DOWN, event) || entry == null) {
                    return@onPreviewKeyEvent false
                }
                scope.launch {
                    moveFocus(episodeRow, entry.rowIndex, focus, entry.key)
                }
                true
            },
        )
        // Episode indices passed to onSelect and onPlay are positions in model.episodes, not row
        // positions, so dividers are already skipped.
        EpisodeRow(
            model = model,
            state = episodeRow,
            focus = focus,
            initialKey = openedIndex?.let { episodes[it].key },
            onSelect = ::selectEpisode,
            onPlay = { value: Int -> if (value >= 0) onSelect(value) },
            modifier = Modifier.offset(y = 254.dp).onPreviewKeyEvent { event ->
                if (!isDown(android.view.KeyEvent.KEYCODE_DPAD_UP, event)) return@onPreviewKeyEvent false
                // Reads selection.season when the key arrives, so it targets the season of the
                // episode that currently has focus.
                scope.launch { moveFocus(seasonRow, selection.season, focus, "season-${selection.season}") }
                true
            },
        )
        SelectedEpisode(
            model = model,
            selection = selection,
            modifier = Modifier.align(Alignment.BottomStart),
        )
        // The tray, its subtitle style collection and its BackHandler exist only while trackTray
        // is true. While it is open, Back closes the tray instead of reaching outer handlers.
        if (trackTray.value) {
            val subtitleStyle by viewModel.subtitleStyle.collectAsStateWithLifecycle()
            BackHandler { closeTray() }
            SeriesTray(
                episodeTitle = model.title,
                state = state,
                subtitleStyle = subtitleStyle,
                viewModel = viewModel,
                onDismiss = ::closeTray,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

@Composable
fun Header(
    model: SeriesModel,
    state: SeriesState,
    focus: ScreenFocus,
    tracksFocus: FocusRequester,
    playInitial: Boolean,
    onPlay: () -> Unit,
    onTracks: () -> Unit,
    onFavorite: () -> Unit,
    modifier: Modifier,
) {
    // The poster spans x 60 to 150dp; the text column starts at 170dp, leaving a 20dp gap.
    RemoteImage(
        model.poster,
        8.dp,
        Modifier.offset(60.dp, 32.dp).size(90.dp, 135.dp).border(0.5.dp, Color(0x1AFFFFFF), RoundedCornerShape(8.dp)),
    )
    Column(Modifier.padding(start = 170.dp, top = 32.dp, end = 60.dp)) {
        BasicText(model.label, style = AppType.MonoLabel)
        BasicText(
            model.title,
            style = TitleStyle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 9.dp),
        )
        Meta(model, state.badges, Modifier.padding(top = 9.dp))
        // The caller's modifier goes on the button row only, so its preview key handler sees
        // events from these buttons and not from the title or metadata.
        Row(modifier.padding(top = 13.dp), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            PrimaryButton(
                text = model.playLabel,
                onClick = onPlay,
                modifier = Modifier.remembered(focus, "play", playInitial),
            )
            // Shown only when at least one track label exists. The tray can therefore be opened
            // only from here.
            if (state.audioLabel != null || state.subtitleLabel != null) {
                TracksButton(
                    state.audioLabel,
                    state.subtitleLabel,
                    onTracks,
                    Modifier.focusRequester(tracksFocus).remembered(focus, "tracks", false),
                )
            }
            CircleButton(
                icon = if (model.favorite) AppIcon.HeartFilled else AppIcon.Heart,
                onClick = onFavorite,
                modifier = Modifier.remembered(focus, "favorite", false),
                tint = if (model.favorite) AppColors.Pink else Color(0xFFE3E5F2),
            )
            val menu = LocalWatchMenu.current
            val watchedFocus = remember { FocusRequester() }
            // Passes its own FocusRequester with the watch data to the shared menu. When no
            // WatchMenu is provided, the click does nothing.
            CircleButton(
                icon = AppIcon.Check,
                onClick = { menu?.shown = WatchMenu.Shown(model.watch, watchedFocus) },
                modifier = Modifier.focusRequester(watchedFocus).remembered(focus, "watched", false),
                tint = if (model.watch.played) AppColors.Green else Color(0xFFE3E5F2),
            )
        }
    }
}

@Composable
fun Meta(model: SeriesModel, badges: List<String>, modifier: Modifier) {
    // Each part is optional: rating, age, year and genres are skipped when null, and the badge row
    // is omitted when the list is empty.
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val style = AppType.Body.copy(color = AppColors.TextSecondary, fontSize = 11.5.sp, lineHeight = 12.sp)
        model.rating?.let {
            BasicText(it, style = style.copy(color = AppColors.Yellow, fontWeight = FontWeight.SemiBold))
        }
        model.age?.let {
            BasicText(
                it,
                Modifier.border(0.5.dp, Color(0xFF4A4F68), RoundedCornerShape(3.dp)).padding(5.dp, 2.dp),
                style.copy(fontSize = 10.sp, lineHeight = 10.sp),
            )
        }
        // Year and genres share one style and each ellipsizes to a single line.
        listOfNotNull(model.year, model.genres).forEach {
            BasicText(it, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (badges.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            badges.forEach { FormatBadge(it) }
        }
    }
}

@Composable
fun SeasonChips(
    model: SeriesModel,
    selectedSeason: Int,
    state: LazyListState,
    focus: ScreenFocus,
    onSelect: (Int) -> Unit,
    onOpen: (Int) -> Unit,
    modifier: Modifier,
) = MinimalScrolling(16.dp) {
    LazyRow(modifier.fillMaxWidth(), state, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        // Each chip reports focus through onSelect and registers under "season-$index", the key
        // that the header and episode-row handlers ask moveFocus for.
        itemsIndexed(model.seasons) { index, season ->
            SeasonChip(
                season = season,
                selected = index == selectedSeason,
                onClick = { onOpen(index) },
                modifier = Modifier
                    .onFocusChanged { if (it.isFocused) onSelect(index) }
                    .remembered(focus, "season-$index", false),
            )
        }
    }
}

@Composable
fun SeasonChip(
    season: SeriesSeason,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val focused = remember { mutableStateOf(false) }
    // Focus wins over selection, and selection wins over the default. The same order picks the
    // background and the border below.
    val color = when {
        focused.value -> AppColors.OnFocusFill
        selected -> AppColors.Text
        else -> AppColors.TextSecondary
    }
    Row(
        modifier.focusCard(SeasonChipFocus).height(30.dp)
            .background(
                when {
                    focused.value -> AppColors.FocusFill
                    selected -> Color(0xFF211D4A)
                    else -> AppColors.SurfaceRaised
                },
                RoundedCornerShape(15.dp),
            )
            .border(
                0.5.dp,
                when {
                    focused.value -> AppColors.FocusFill
                    selected -> Color(0xFF7A6CFF)
                    else -> AppColors.Border
                },
                RoundedCornerShape(15.dp),
            )
            .onFocusChanged { focused.value = it.isFocused }
            .clickableWithMenu(season.watch, onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The stat uses the label color at 75% alpha, so it follows the focus and selection
        // states.
        BasicText(season.label, style = AppType.Button.copy(color = color), maxLines = 1)
        BasicText(
            season.stat,
            style = AppType.MonoCaption.copy(color = color.copy(alpha = 0.75f)),
            maxLines = 1,
        )
    }
}

@Composable
fun SeasonDivider(label: String) {
    // Sized to the 112.5dp height of an episode card image and drawn as a 1px vertical rule at the
    // horizontal center.
    Box(
        Modifier
            .size(22.dp, 112.5.dp)
            .drawBehind { drawRect(AppColors.Border, Offset(size.width / 2f, 0f), Size(1f, size.height)) },
        contentAlignment = Alignment.Center,
    ) {
        // Unbounded wrap lets the label measure at its full length inside the 22dp box before the
        // layer rotates it upright.
        BasicText(
            label,
            Modifier.wrapContentSize(unbounded = true).graphicsLayer(rotationZ = -90f),
            AppType.MonoCaption.copy(letterSpacing = 0.14.em),
            maxLines = 1,
        )
    }
}

@Composable
fun SeasonMap(
    model: SeriesModel,
    selectedSeason: Int,
    selectedEpisode: () -> Int,
    modifier: Modifier,
) {
    val seasons = model.seasons
    // Recomputed only when the seasons list or the selected season changes. The episode marker is
    // positioned separately, so moving between episodes does not rerun it.
    val layout = remember(selectedSeason, seasons) { mapLayout(seasons, selectedSeason) }

    Row(
        modifier.height(32.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // An ellipsis marks seasons cut off on either side of the window chosen by mapLayout.
        Row(Modifier.width(MapWidth.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Bottom) {
            if (layout.from > 0) BasicText("…", style = AppType.MonoCaption.copy(color = MapColors.Label))
            for (index in layout.from until layout.to) {
                val season = seasons[index]
                // A season's width is its bars plus the gaps between them. With bar 7, gap 2 and
                // 10 episodes: 9 * 10 - 2 = 88dp.
                val width = (layout.bar + layout.gap) * season.count - layout.gap
                Column {
                    BasicText(season.mapLabel, style = AppType.MonoCaption.copy(fontSize = 8.5.sp, color = if (index == selectedSeason) AppColors.Text else MapColors.Label), maxLines = 1)
                    Box(Modifier.padding(top = 4.dp).size(width.coerceAtLeast(1f).dp, 17.dp)) {
                        // Draws one bar per episode, colored by state. The marker Spacer below is
                        // drawn over it.
                        Spacer(Modifier.fillMaxSize().drawWithCache { onDrawBehind { drawBars(model, season, layout) } })
                        // Marker over the selected episode, hidden when it is in another season.
                        Spacer(
                            Modifier
                                .size(layout.bar.dp, 17.dp)
                                .graphicsLayer {
                                    // selectedEpisode is read inside the layer block, so changing
                                    // episodes updates only layer properties. With firstEpisode
                                    // 10, selection 13 and bar 7 / gap 2, the offset is 3 and it
                                    // shifts by 27dp. Outside 0 until count, alpha is 0.
                                    val offset = selectedEpisode() - season.firstEpisode
                                    alpha = if (offset in 0 until season.count) 1f else 0f
                                    translationX = offset * (layout.bar + layout.gap).dp.toPx()
                                }
                                .drawBehind { drawRect(AppColors.Text) },
                        )
                    }
                }
            }
            if (layout.to < seasons.size) BasicText("…", style = AppType.MonoCaption.copy(color = MapColors.Label))
        }
        // Pushes the legend to the right edge of the map row.
        Spacer(Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            // The legend colors match drawBars: Green for watched, Accent for in-progress or next,
            // and a Pink outline for new.
            BasicText("■ просмотрено", style = AppType.MonoCaption.copy(color = AppColors.Green))
            BasicText("■ следующая", style = AppType.MonoCaption.copy(color = AppColors.Accent))
            BasicText("□ новая", style = AppType.MonoCaption.copy(color = AppColors.Pink))
        }
    }
}

/**
 * Picks the bar size, gap size and visible season range [from, to) for the season map. It tries to
 * fit every season first and otherwise grows a window around the selected season.
 */
private fun mapLayout(seasons: List<SeriesSeason>, selected: Int): MapLayout {
    fun total(range: IntRange, bar: Float, gap: Float): Float {
        // Each season takes the larger of its bar span and the estimated width of its label. With
        // bar 7, gap 2, 10 episodes and a two-character label, that is max(88, 10.2) = 88.
        val bars = range.sumOf { index ->
            val season = seasons[index]
            // A mono glyph of the 8.5sp label is about 0.6 em wide.
            max((bar + gap) * season.count - gap, season.mapLabel.length * (8.5f * 0.6f)).toDouble()
        }.toFloat()
        // Adds the 14dp spacing between seasons, matching Arrangement.spacedBy(14.dp) in
        // SeasonMap.
        return (range.count() - 1) * 14f + bars
    }

    // With no seasons the range is empty, and SeasonMap draws no bars or ellipses.
    if (seasons.isEmpty()) return MapLayout(7f, 2f, 0, 0)
    // Widest scale at which every season fits.
    for ((bar, gap) in listOf(7f to 2f, 5f to 1.5f, 3f to 1f, 2f to 1f)) {
        // Example with seven 10-episode seasons: at 7/2 the total is 6 * 14 + 7 * 88 = 700, which
        // is too wide. At 5/1.5 each season is 63.5, and 84 + 444.5 = 528.5 fits within 600.
        if (total(seasons.indices, bar, gap) <= MapWidth) return MapLayout(bar, gap, 0, seasons.size)
    }
    // Otherwise grow a window around the selected season, leaving room for an ellipsis and gap on each side.
    var from = selected.coerceIn(seasons.indices)
    // The window starts as just the selected season, clamped into range.
    var to = from + 1
    // Each pass adds the next season on the right if the total stays within 561.8 at bar 2 / gap
    // 1, and otherwise tries the previous season on the left. Adding a season only increases the
    // total, so the loop stops once neither side fits.
    while (true) {
        val range = when {
            to < seasons.size && total(from..to, 2f, 1f) <= 561.8f -> from until to + 1
            from > 0 && total(from - 1 until to, 2f, 1f) <= 561.8f -> from - 1 until to
            else -> break
        }
        from = range.first
        to = range.last + 1
    }
    val count = to - from
    // Used only for a single-season window. The width budget is divided by the episode count and
    // clamped to 1..3. A season of 400 episodes gives 1.4045.
    val bar = if (count == 1) (561.8f / seasons[from].count).coerceIn(1f, 3f) else 3f
    // The bar gets 60% of that step and the gap 40%, so the step equals the computed value. For
    // 400 episodes: bar 0.843, gap 0.562, total width about 561.2. Clamped values of 3 fall back
    // to 2/1.
    return if (count == 1 && bar < 3f) {
        MapLayout(0.6f * bar, bar * 0.4f, from, to)
    } else {
        MapLayout(2f, 1f, from, to)
    }
}

/**
 * Draws inside the season's Box, one bar per episode from season.firstEpisode, advancing by the
 * bar-plus-gap step converted to pixels.
 */
private fun DrawScope.drawBars(model: SeriesModel, season: SeriesSeason, layout: MapLayout) {
    // Hollow bar: top and bottom edges, then left and right edges.
    fun outline(top: Float, width: Float, height: Float, color: Color, x: Float) {
        // Draws 1px edges: top and bottom across the width, then left and right down the height,
        // so the bar reads as hollow.
        drawRect(color, Offset(x, top), Size(width, 1f))
        val bottom = size.height - 1f
        drawRect(color, Offset(x, bottom), Size(width, 1f))
        drawRect(color, Offset(x, top), Size(1f, height))
        drawRect(color, Offset(x + width - 1f, top), Size(1f, height))
    }

    val bar = layout.bar.dp.toPx()
    val step = (layout.bar + layout.gap).dp.toPx()
    for (offset in 0 until season.count) {
        // Stops at the end of model.episodes, even if season.count reaches past it.
        val episode = model.episodes.getOrNull(season.firstEpisode + offset) ?: break
        val x = offset * step
        // InProgress and Next share the filled Accent bar; only New is drawn hollow.
        when (episode.state) {
            EpisodeState.Watched -> drawRect(AppColors.Green, Offset(x, 0f), Size(bar, size.height))
            EpisodeState.InProgress, EpisodeState.Next -> drawRect(AppColors.Accent, Offset(x, 0f), Size(bar, size.height))
            EpisodeState.New -> outline(0f, bar, size.height, AppColors.Pink, x)
            EpisodeState.None -> drawRect(MapColors.Label, Offset(x, 0f), Size(bar, size.height))
        }
    }
}

@Composable
fun EpisodeRow(
    model: SeriesModel,
    state: LazyListState,
    focus: ScreenFocus,
    initialKey: String?,
    onSelect: (Int) -> Unit,
    onPlay: (Int) -> Unit,
    modifier: Modifier,
) = MinimalScrolling(18.dp) {
    // Items follow season order: a divider, then that season's episodes. This keeps each episode's
    // rowIndex aligned with the moveFocus and scroll targets used in SeriesPage.
    LazyRow(modifier.fillMaxWidth(), state, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Every season opens with its divider, so an episode's rowIndex is its position in the row.
        for (season in model.seasons) {
            // Divider keys carry a "div/" prefix, so they cannot clash with episode keys. The
            // separate content types let LazyRow reuse dividers and cards only with their own
            // kind.
            item("div/${season.key}", "divider") { SeasonDivider(season.label) }
            val first = season.firstEpisode
            // Requires firstEpisode to firstEpisode + count to lie inside model.episodes for every
            // season, since subList is taken directly.
            itemsIndexed(
                model.episodes.subList(first, first + season.count),
                key = { _, episode -> episode.key },
                contentType = { _, _ -> "episode" },
            ) { offset, episode ->
                // The offset counts within the season; from its first episode it gives the position
                // in the whole list.
                val index = first + offset
                // Each card registers under its episode key. Its remembered flag is true only for
                // the card matching initialKey, which is the episode the screen was opened for.
                EpisodeCard(
                    episode,
                    { onPlay(index) },
                    Modifier
                        .onFocusChanged { if (it.isFocused) onSelect(index) }
                        .remembered(focus, episode.key, episode.key == initialKey),
                )
            }
        }
    }
}

@Composable
fun EpisodeCard(
    episode: SeriesEpisode,
    onClick: () -> Unit,
    modifier: Modifier,
) = Column(Modifier.width(200.dp)) {
    // The caller's modifier goes on the image box, so focus styling, clicks and focus tracking
    // cover the artwork and not the title below. The 200dp Column width matches the box, so titles
    // ellipsize at the card's width.
    Box(
        modifier
            .focusCard(EpisodeFocus)
            .size(200.dp, 112.5.dp)
            .clickableWithMenu(episode.watch, onClick),
    ) {
        RemoteImage(episode.image, 8.dp, Modifier.fillMaxSize())
        BasicText(
            episode.code,
            Modifier.padding(start = 8.dp, top = 6.dp),
            style = AppType.MonoMeta.copy(color = Color(0xE0FFFFFF), fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
        )
        val badge = when (episode.state) {
            EpisodeState.Watched -> "✓" to AppColors.Green
            // Progress is shown as a rounded percent: 0.456 gives 46%, and null gives 0%.
            EpisodeState.InProgress -> "${((episode.progress ?: 0f) * 100).roundToInt()}%" to AppColors.Accent
            EpisodeState.Next -> "далее" to AppColors.Accent
            EpisodeState.New -> "новая" to AppColors.Pink
            EpisodeState.None -> null
        }
        badge?.let { (label, color) ->
            BasicText(
                label,
                Modifier.align(Alignment.TopEnd).padding(7.dp).background(Color(0xBF0A0B10), RoundedCornerShape(3.5.dp))
                    .border(0.5.dp, color, RoundedCornerShape(3.5.dp)).padding(5.dp, 2.dp),
                AppType.MonoBadge.copy(color = color, fontSize = 8.5.sp),
            )
        }
        // A progress line is drawn whenever progress is present, whatever the episode's state.
        episode.progress?.let {
            ProgressLine(it, modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 6.dp, vertical = 4.dp).fillMaxWidth().height(3.dp))
        }
    }
    // Watched episodes get muted title text.
    BasicText(
        episode.title,
        Modifier.padding(top = 7.dp),
        AppType.PosterTitle.copy(fontSize = 12.sp, color = if (episode.state == EpisodeState.Watched) AppColors.TextMuted else AppColors.Text),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    episode.meta?.let {
        BasicText(it, Modifier.padding(top = 3.dp), AppType.MonoCaption, maxLines = 1)
    }
}

@Composable
fun SelectedEpisode(model: SeriesModel, selection: SeriesSelection, modifier: Modifier) {
    // Clamps the index, so a negative selection, as from a negative nextUp, shows the first
    // episode. With no episodes, getOrNull(0) is null and nothing is drawn.
    model.episodes.getOrNull(
        selection.episode.coerceIn(0, (model.episodes.size - 1).coerceAtLeast(0)),
    )?.let { EpisodeDetail(it, modifier) }
}

@Composable
fun EpisodeDetail(episode: SeriesEpisode, modifier: Modifier) = Row(
    modifier
        .padding(horizontal = 60.dp)
        .padding(bottom = 22.dp)
        .fillMaxWidth()
        .height(66.dp)
        .drawBehind {
            // The drawBehind comes after the 66dp height and before the inner top padding, so the
            // divider line sits at the top edge of the strip, above its 11dp padding.
            drawLine(
                color = Color(0x22FFFFFF),
                start = Offset(0f, 0.5f),
                end = Offset(size.width, 0.5f),
                strokeWidth = 1f,
            )
        }
        .padding(top = 11.dp),
    horizontalArrangement = Arrangement.spacedBy(14.dp),
) {
    // A fixed 126dp code column keeps the title column aligned from one episode to the next.
    BasicText(
        episode.longCode,
        Modifier.width(126.dp).padding(top = 3.dp),
        AppType.MonoLabel.copy(letterSpacing = 0.06.em),
    )
    Column(Modifier.weight(1f)) {
        BasicText(episode.title, style = AppType.Section.copy(fontSize = 14.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        episode.overview?.let {
            BasicText(
                it,
                Modifier.padding(top = 4.dp),
                AppType.Body.copy(fontSize = 11.sp, lineHeight = 15.sp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // Duration and air date are right-aligned; either is skipped when null.
    Column(Modifier.padding(top = 2.dp)) {
        val style = AppType.MonoMeta.copy(color = AppColors.TextDim, fontSize = 10.sp, textAlign = TextAlign.End)
        episode.duration?.let {
            BasicText(it, Modifier.align(Alignment.End), style)
        }
        episode.airDate?.let {
            BasicText(it, Modifier.align(Alignment.End).padding(top = 5.dp), style)
        }
    }
}

@Composable
fun TracksButton(
    audio: String?,
    subtitle: String?,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // Focus state drives the background, the border and the text color together, as in SeasonChip.
    val focused = remember { mutableStateOf(false) }
    val color = if (focused.value) AppColors.OnFocusFill else Color(0xFFE3E5F2)
    Row(
        modifier
            .focusCard(TracksFocus)
            .height(42.dp)
            .background(if (focused.value) AppColors.FocusFill else AppColors.SurfaceRaised, RoundedCornerShape(21.dp))
            .border(0.5.dp, if (focused.value) AppColors.FocusFill else AppColors.Border, RoundedCornerShape(21.dp))
            .onFocusChanged { focused.value = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val style = AppType.Button.copy(
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            color = color,
        )
        if (audio != null) {
            Box(Modifier.size(5.dp).background(AppColors.Pink, CircleShape))
            BasicText(audio, Modifier.padding(start = 6.dp), style, maxLines = 1)
        }
        if (subtitle != null) {
            // The subtitle dot gets 10dp of leading space only when an audio entry comes before
            // it.
            Box(Modifier.padding(start = if (audio != null) 10.dp else 0.dp).size(5.dp).background(AppColors.Yellow, CircleShape))
            BasicText(subtitle, Modifier.padding(start = 6.dp), style, maxLines = 1)
        }
    }
}

@Composable
fun SeriesScreen(
    series: Screen.Series,
    onOpen: (Screen) -> Unit,
    viewModel: SeriesViewModel = koinViewModel { parametersOf(series.seriesId) },
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val focus = rememberScreenFocus()
    val item = state.item
    // Shows the page once an item is loaded, the error text when loading failed, and nothing while
    // neither is set.
    if (item != null) {
        // Picking an episode opens the player on it.
        SeriesPage(series, item, state, focus, viewModel) { index -> item.episodes.getOrNull(index)?.let { onOpen(SeriesViewModel.player(it)) } }
    } else if (state.error != null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            BasicText("Не удалось загрузить: ${state.error}", style = AppType.Body)
        }
    }
    // Called on every composition, with ready true only once the item exists and the page's focus
    // targets can be registered.
    Restore(focus, ready = item != null)
}

// True for the key-down event of the given Android key code.
fun isDown(keyCode: Int, event: KeyEvent): Boolean =
    event.type == KeyEventType.KeyDown && event.key.nativeKeyCode == keyCode

/**
 * Width in dp of the season bar map, and the limit mapLayout uses when it tries to fit all
 * seasons.
 */
private const val MapWidth = 600f
/**
 * The corner of 21dp matches the TracksButton shape. SeasonChipFocus below uses 15dp to match the
 * chip, and EpisodeFocus uses 8dp to match the card image.
 */
val TracksFocus = FocusStyle(
    scale = 1.05f,
    corner = 21.dp,
    glows = FocusStyle.ButtonGlows,
)
val SeasonChipFocus = FocusStyle(
    scale = 1f,
    corner = 15.dp,
    glows = FocusStyle.ButtonGlows,
)
val EpisodeFocus = FocusStyle(scale = 1.06f, corner = 8.dp)
val TitleStyle = AppType.Display.copy(fontSize = 36.sp, lineHeight = 38.sp, letterSpacing = (-0.03).em)
