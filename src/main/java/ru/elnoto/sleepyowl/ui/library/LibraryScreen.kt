/*
 * Renders the library screen: a loading, error or empty message, or a grid whose first full-width
 * item is a row of library tiles, followed by the selected library's continue, recent and history
 * rows, a header with sort and unwatched chips, and the poster grid. State comes from the view
 * model's state flow. Focusing a tile calls focusLibrary, the chips call onSortChip or
 * toggleUnwatched, and LoadMore hands the grid state to the model. Every focusable card registers
 * its key with one shared ScreenFocus. Activating a card looks its key up in model.targets and
 * passes the resulting Screen to onOpenEntry.
 */
package ru.elnoto.sleepyowl.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.AnchoredScrolling
import ru.elnoto.sleepyowl.ui.components.Chip
import ru.elnoto.sleepyowl.ui.components.ContentRow
import ru.elnoto.sleepyowl.ui.components.DefaultScrolling
import ru.elnoto.sleepyowl.ui.components.FocusStyle
import ru.elnoto.sleepyowl.ui.components.PosterCard
import ru.elnoto.sleepyowl.ui.components.WideCard
import ru.elnoto.sleepyowl.ui.components.anchorViewport
import ru.elnoto.sleepyowl.ui.components.anchoredRow
import ru.elnoto.sleepyowl.ui.components.focusCard
import ru.elnoto.sleepyowl.ui.components.fullItem
import ru.elnoto.sleepyowl.ui.components.fullWidth
import ru.elnoto.sleepyowl.ui.focus.ForgetMissing
import ru.elnoto.sleepyowl.ui.focus.Restore
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.rememberScreenFocus
import ru.elnoto.sleepyowl.ui.focus.remembered
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/** Focus style for library tiles. */
val TileFocus: FocusStyle = FocusStyle.Tile.copy(corner = 11.dp)

@Composable
fun LibraryScreen(
    onOpenEntry: (Screen) -> Unit,
    model: LibraryViewModel = koinViewModel(),
) {
    // Collected with lifecycle awareness, so each new state emission recomposes the whole screen.
    val state by model.state.collectAsStateWithLifecycle()
    // One ScreenFocus is created here and shared with Library and Restore, so card registration,
    // forgetting and restoring all act on the same object.
    val focus = rememberScreenFocus()

    // Focus is restored only while the library itself is shown.
    val ready = !state.loading && state.error == null && state.tiles.isNotEmpty()

    // Branch order matters: loading wins over an error, and an error wins over an empty tile list.
    // For example, loading true with a non-null error still shows the loading text.
    when {
        state.loading -> Message("Загрузка…")
        state.error != null -> Message("Не удалось загрузить: ${state.error}")
        state.tiles.isEmpty() -> Message("На сервере нет библиотек с видео")
        else -> Library(state, model, focus, onOpenEntry)
    }
    // Called in every branch, but ready is true only when the else branch shows Library.
    Restore(focus, ready)
}

/** The library: the row of library tiles above the selected library's rows and its full grid. */
@Composable
fun Library(
    state: LibraryState,
    model: LibraryViewModel,
    focus: ScreenFocus,
    onOpenEntry: (Screen) -> Unit,
) {
    // The entry opens the screen the model holds for its key; a key with no target opens nothing.
    val onPlay: (String) -> Unit = { key -> model.targets[key]?.let(onOpenEntry) }
    // Created here so that LoadMore, AnchoredScrolling and the grid all observe the same scroll
    // state.
    val gridState = rememberLazyGridState()
    val content = state.content
    // An entry that left the library is forgotten; the selected tile takes the focus.
    ForgetMissing(focus, remember(state, model) {
        // A linked set drops duplicates: a poster that appears both in latest and in the grid
        // contributes one key. Order follows tiles, continue, latest, history, grid and then
        // chips.
        linkedSetOf<String>().apply {
            state.tiles.mapTo(this) { it.key }
            // With no content, only tile keys are present, so every row, chip and filter key
            // counts as missing.
            content?.let { c ->
                c.continueItems.mapTo(this) { it.key }
                (c.latest + c.history + c.grid).mapTo(this) { it.key }
                model.sortChips.mapTo(this) { it.key }
                // This literal must equal the key given to the unwatched chip in AllHeader.
                add("filter/unwatched")
            }
        }
    })
    LoadMore(gridState, model)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The width is captured once so every full-span item can be stretched across the whole
        // viewport with fullWidth.
        val fill = maxWidth
        // The anchor offset equals the grid's top padding. FixedSize(150.dp) fits as many columns
        // as possible. For example, 1920 dp minus 120 dp of side padding leaves 1800 dp, and with
        // 14 dp spacing that gives 11 columns (11×150 + 10×14 = 1640 dp).
        AnchoredScrolling(gridState, 44.dp) { scroll ->
            LazyVerticalGrid(
                columns = GridCells.FixedSize(150.dp),
                modifier = Modifier.fillMaxSize().anchorViewport(scroll),
                state = gridState,
                contentPadding = PaddingValues(start = 60.dp, top = 44.dp, end = 60.dp, bottom = 200.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The tiles row is always the first item, even while content is still missing.
                fullItem("tiles", "tiles") {
                    Tiles(state, model, focus, Modifier.fullWidth(fill).anchoredRow(scroll))
                }
                // Without content, the tiles are followed only by an error note, if there is one.
                if (content == null) {
                    state.contentError?.let { error ->
                        fullItem("error", "text") { Note(error) }
                    }
                } else {
                    val grid = content.grid
                    // The library id goes into row keys, so switching libraries yields new item
                    // keys instead of reusing the previous library's rows.
                    val libraryId = content.libraryId
                    // Each row is emitted only when it has items, so an empty section leaves no
                    // header.
                    if (content.continueItems.isNotEmpty()) {
                        fullItem("$libraryId/cont", "wide-row") {
                            ContentRow(
                                "Продолжить просмотр",
                                content.continueItems.size,
                                Modifier.fullWidth(fill).padding(top = 8.dp).anchoredRow(scroll),
                            ) {
                                // Each continue item registers its own key, matching the keys
                                // gathered for ForgetMissing.
                                items(content.continueItems) { item ->
                                    WideCard(item, { onPlay(item.key) }, Modifier.remembered(focus, item.key, false))
                                }
                            }
                        }
                    }
                    // Both poster rows share one body. The first element becomes part of the item
                    // key and the second is the row title.
                    listOf(
                        Triple("new", "Недавно добавлено", content.latest),
                        Triple("hist", "История просмотра", content.history),
                    ).forEach { (key, title, posters) ->
                        if (posters.isNotEmpty()) {
                            fullItem("$libraryId/$key", "poster-row") {
                                ContentRow(
                                    title,
                                    posters.size,
                                    Modifier.fullWidth(fill).padding(top = 8.dp).anchoredRow(scroll),
                                ) {
                                    items(posters) { poster ->
                                        PosterCard(poster, { onPlay(poster.key) }, Modifier.remembered(focus, poster.key, false))
                                    }
                                }
                            }
                        }
                    }
                    // The header key is not scoped to the library, unlike the rows above it.
                    fullItem("all", "all") {
                        AllHeader(content, model, focus, Modifier.anchoredRow(scroll))
                    }
                    // Grid items are keyed by poster key, and lazy grid keys must be unique. Each
                    // poster takes one column cell, while the fullItem entries span the whole row.
                    items(grid, key = { it.key }, contentType = { "poster" }) { poster ->
                        PosterCard(
                            poster,
                            { onPlay(poster.key) },
                            Modifier.padding(bottom = 18.dp).anchoredRow(scroll).remembered(focus, poster.key, false),
                        )
                    }
                    // When the grid is empty, the model's gridNote appears under the header
                    // instead.
                    if (grid.isEmpty()) {
                        fullItem("grid-note", "text") { Note(content.gridNote) }
                    }
                }
            }
        }
    }
}

@Composable
fun LoadMore(state: LazyGridState, model: LibraryViewModel) {
    // The effect restarts only if a different grid state is passed, and it is cancelled when
    // LoadMore leaves composition.
    LaunchedEffect(state) { model.loadMore(state) }
}

/** The horizontal row of library tiles; focusing a tile selects its library. */
@Composable
fun Tiles(state: LibraryState, model: LibraryViewModel, focus: ScreenFocus, modifier: Modifier) {
    // Clicking a tile moves focus downward into the selected library's content.
    val focusManager = LocalFocusManager.current
    DefaultScrolling {
        LazyRow(modifier) {
            // Only the selected tile passes true as the third argument to remembered; every other
            // focusable card here passes false.
            items(state.tiles) { tile ->
                LibraryTileCard(
                    tile,
                    tile.id == state.selected,
                    { model.focusLibrary(tile.id) },
                    { focusManager.moveFocus(FocusDirection.Down) },
                    Modifier.remembered(focus, tile.key, tile.id == state.selected),
                )
            }
        }
    }
}

@Composable
fun Message(text: String) {
    // Centred across the whole screen, so it replaces the library entirely.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { BasicText(text, style = AppType.Body) }
}

@Composable
fun Note(text: String) {
    // Shown inside the grid as a full-width item, below whatever precedes it.
    BasicText(text, modifier = Modifier.padding(top = 8.dp), style = AppType.Body)
}

/** The grid header: title and count, then the sort chips and the unwatched toggle. */
@Composable
fun AllHeader(
    content: LibraryContent,
    model: LibraryViewModel,
    focus: ScreenFocus,
    modifier: Modifier,
) {
    Row(modifier.padding(start = 0.dp, top = 22.dp, end = 0.dp, bottom = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        BasicText(content.allTitle, style = AppType.Section)
        // The count is omitted when allCount is null.
        content.allCount?.let { total ->
            BasicText(total.toInt().toString(), modifier = Modifier.padding(start = 8.dp, top = 3.dp), style = AppType.MonoCount)
        }
        // focusRestorer sends focus that re-enters the chip row to the chip last focused in it.
        Row(Modifier.padding(start = 16.dp).focusRestorer(), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // A chip is drawn as selected when its sort equals the content's current sort.
            model.sortChips.forEach { chip ->
                Chip(chip.label, chip.sort == content.sort, { model.onSortChip(chip) },
                    Modifier.remembered(focus, chip.key, false))
            }
            // When the filter is on, the label gets a check-mark prefix and the chip is shown as
            // selected.
            Chip((if (content.unwatched) "✓ " else "") + "Непросмотренное", content.unwatched, model::toggleUnwatched,
                Modifier.remembered(focus, "filter/unwatched", false))
        }
    }
}

/** A library card: the baked cover art, a "БИБЛИОТЕКА" label with the library's dot, and its name and stats. */
@Composable
fun LibraryTileCard(tile: LibraryTile, selected: Boolean, onFocus: () -> Unit, onClick: () -> Unit, modifier: Modifier) {
    val shape = RoundedCornerShape(11.dp)
    // The cover is baked at the card's pixel size, with a normal and a selected variant.
    val density = LocalDensity.current
    // The size is in pixels. For example, density 2.0 gives 520×220 px.
    val artSize = IntSize(density.run { 260.dp.roundToPx() }, density.run { 110.dp.roundToPx() })
    // k = density / 2 makes the baked corner radius of 22k px match the card's 11 dp.
    val art = rememberTileArt(tile.art, artSize, density.density / 2f)
    // While art is null, the card falls back to a plain surface background. Once art arrives, it
    // draws either the normal or the selected bitmap behind the content.
    Box(
        modifier.focusCard(TileFocus).size(260.dp, 110.dp).let { m ->
            art?.let { a -> m.drawBehind { drawImage(if (selected) a.selected else a.normal) } }
                ?: m.background(AppColors.Surface, shape)
        }.border(0.5.dp, if (selected) AppColors.SelectedBorder else TileBorder, shape)
            .onFocusChanged { if (it.isFocused) onFocus() }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(Modifier.padding(start = 15.dp, top = 14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // A 6 dp circle in the tile's own dot colour.
            Box(Modifier.size(6.dp).background(tile.dot, CircleShape))
            BasicText("БИБЛИОТЕКА", style = AppType.MonoLabel.copy(color = AppColors.TextDim, fontSize = 8.5.sp))
        }
        // Name and stats are pinned to the bottom-left corner, opposite the label at the top.
        Column(Modifier.align(Alignment.BottomStart).padding(start = 15.dp, end = 15.dp, bottom = 15.dp)) {
            // A long name is cut to one line with an ellipsis so it fits the fixed 260 dp card.
            BasicText(tile.name, style = AppType.Hero.copy(fontSize = 23.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A single space stands in when stats is null, so the name keeps its position above
            // the line.
            BasicText(
                tile.stats ?: " ",
                modifier = Modifier.padding(top = 4.dp),
                style = AppType.MonoMeta.copy(color = AppColors.TextMuted, fontSize = 10.sp),
                maxLines = 1,
            )
        }
    }
}

/**
 * Border colour for tiles that are not selected.
 */
val TileBorder = Color(0xFF262A3A)
