/*
 * Shows the favorites screen from FavoritesViewModel state: a loading or error message, or else
 * one lazy grid whose first item is the header with the title, the total and library filter chips,
 * followed by poster cards. A chip click calls model.select with its filter, and a poster click
 * looks its key up in model.targets and hands the result to onOpen. One ScreenFocus ties it
 * together: chips and posters register under their keys, ForgetMissing drops keys that vanish from
 * the state, and Restore brings focus back once the grid is shown. The grid and the header rows
 * share one AnchoredScroll.
 */
package ru.elnoto.sleepyowl.ui.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.AnchoredScroll
import ru.elnoto.sleepyowl.ui.components.AnchoredScrolling
import ru.elnoto.sleepyowl.ui.components.Chip
import ru.elnoto.sleepyowl.ui.components.PosterCard
import ru.elnoto.sleepyowl.ui.components.anchorViewport
import ru.elnoto.sleepyowl.ui.components.anchoredRow
import ru.elnoto.sleepyowl.ui.components.fullItem
import ru.elnoto.sleepyowl.ui.focus.ForgetMissing
import ru.elnoto.sleepyowl.ui.focus.Restore
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.rememberScreenFocus
import ru.elnoto.sleepyowl.ui.focus.remembered
import ru.elnoto.sleepyowl.ui.library.Message
import ru.elnoto.sleepyowl.ui.library.Note
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/** Favorites: the header with its library chips above one grid of posters. */
@Composable
fun FavoritesScreen(
    onOpen: (Screen) -> Unit,
    model: FavoritesViewModel = koinViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED. The State holder, not its value, is
    // passed to Header, which reads it itself.
    val state = model.state.collectAsStateWithLifecycle()
    // Both are remembered above the when, so they stay in composition while the message replaces
    // the grid.
    val focus = rememberScreenFocus()
    val grid = rememberLazyGridState()

    // Loading is checked first, so a state that is loading and also has an error shows only the
    // loading text.
    when {
        state.value.loading -> Message("Загрузка…")
        state.value.error != null -> Message("Не удалось загрузить: ${state.value.error}")
        else ->
            AnchoredScrolling(grid, 44.dp) { scroll ->
                // A chip or poster that left the screen is forgotten; the "all" chip takes the focus.
                ForgetMissing(focus, remember(state.value) {
                    (state.value.filters.map { it.key } + state.value.items.map { it.key }).toCollection(LinkedHashSet())
                })
                // Adaptive fits as many columns of at least 110dp as the width allows. For a 960dp
                // grid, 120dp of side padding leaves 840dp, and (840 + 14) / (110 + 14) floors to
                // 6 columns. Vertical spacing comes from each poster's 18dp bottom padding
                // instead.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(110.dp),
                    modifier = Modifier.fillMaxSize().anchorViewport(scroll),
                    state = grid,
                    contentPadding = PaddingValues(start = 60.dp, top = 44.dp, end = 60.dp, bottom = 200.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The header is a lazy item, so it scrolls away with the posters instead of
                    // staying fixed.
                    fullItem("header", "header") { Header(scroll, state, model, focus) }
                    // An empty list still gets the header and the empty text.
                    if (state.value.items.isEmpty()) {
                        fullItem("empty", "text") { Note("Здесь пока пусто") }
                    }
                    // The poster key serves as the lazy item key, the target lookup and the focus
                    // key. Lazy grids reject duplicate keys. A poster key equal to a chip key
                    // would merge with it in the ForgetMissing set.
                    items(state.value.items, key = { it.key }, contentType = { "poster" }) { poster ->
                        // A key with no target opens nothing.
                        PosterCard(
                            poster,
                            { model.targets[poster.key]?.let(onOpen) },
                            Modifier.padding(bottom = 18.dp).anchoredRow(scroll).remembered(focus, poster.key, false),
                        )
                    }
                }
            }
    }
    // Focus is restored only while the grid is shown.
    Restore(focus, !state.value.loading && state.value.error == null)
}

/** The title with the total, then one chip per library filter. */
@Composable
fun Header(scroll: AnchoredScroll, state: State<FavoritesState>, model: FavoritesViewModel, focus: ScreenFocus) {
    // The header row is anchored to the shared scroll, so it moves with the rows around it.
    Column(
        modifier = Modifier.anchoredRow(scroll).padding(bottom = 18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            BasicText("Избранное", style = AppType.Display.copy(fontSize = 28.sp))
            // The total is shown as the state provides it, with no formatting here.
            val total = state.value.total
            BasicText(
                total,
                Modifier.padding(bottom = 4.dp),
                AppType.MonoCount.copy(color = AppColors.TextDim, fontSize = 11.sp))
        }
        // When focus re-enters the chip row, focusRestorer returns it to the chip focused there
        // last, with FocusRequester.Default as the fallback.
        Row(
            modifier = Modifier
                .padding(top = 15.dp)
                .focusRestorer(FocusRequester.Default),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip counts as selected when its libraryId equals the state's selected value. If
            // none match, no chip is highlighted.
            for (filter in state.value.filters) {
                val key = filter.key
                // Only the "fav/all" chip passes true as the third argument to remembered, while
                // posters always pass false. The count is shown as plain digits.
                Chip(
                    filter.label,
                    filter.libraryId == state.value.selected,
                    { model.select(filter) },
                    Modifier.remembered(focus, key, key == "fav/all"),
                    filter.count.toString(),
                )
            }
        }
    }
}
