package ru.elnoto.sleepyowl.ui.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.AnchoredScroll
import ru.elnoto.sleepyowl.ui.components.AnchoredScrolling
import ru.elnoto.sleepyowl.ui.components.ContentRow
import ru.elnoto.sleepyowl.ui.components.FeaturedCard
import ru.elnoto.sleepyowl.ui.components.PosterCard
import ru.elnoto.sleepyowl.ui.components.SectionTitle
import ru.elnoto.sleepyowl.ui.components.WideCard
import ru.elnoto.sleepyowl.ui.components.WideModel
import ru.elnoto.sleepyowl.ui.components.anchorViewport
import ru.elnoto.sleepyowl.ui.components.anchoredRow
import ru.elnoto.sleepyowl.ui.focus.ForgetMissing
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.Restore
import ru.elnoto.sleepyowl.ui.focus.remembered
import ru.elnoto.sleepyowl.ui.focus.rememberScreenFocus
import ru.elnoto.sleepyowl.ui.theme.AppType

@Composable
fun ContinueGrid(
        state: HomeState,
        focus: ScreenFocus,
        onItemClick: (WideModel) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Cards are laid out two per row, and an odd count leaves one card in the last row.
        state.continueItems.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { item ->
                    WideCard(
                            item,
                            { onItemClick(item) },
                            Modifier.remembered(focus, item.key, false),
                    )
                }
            }
        }
    }
}

@Composable
fun Message(text: String) =
        Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
        ) { BasicText(text = text, style = AppType.Body) }

@Composable
fun HomeScreen(
        onItemClick: (Screen) -> Unit,
        viewModel: HomeViewModel = koinViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val focus = rememberScreenFocus()
    // Keyed on viewModel and onItemClick, so the lambda stays the same object across
    // recompositions until either changes.
    val openItem = remember(viewModel, onItemClick) { { item: WideModel -> viewModel.openWideItem(item, onItemClick) } }
    // Featured and poster cards open by key; a key with no target opens nothing.
    val open = remember(viewModel, onItemClick) { { key: String -> viewModel.targets[key]?.let(onItemClick); Unit } }

    when {
        // Loading is checked before error, so an error reported during loading stays hidden until
        // loading ends.
        state.loading -> Message("Загрузка…")
        state.error != null -> Message("Не удалось загрузить: ${state.error}")
        else ->
                AnchoredScrolling(
                        rememberScrollState(),
                        44.dp,
                ) { scroll -> HomeFeed(scroll, state, focus, open, openItem) }
    }

    // Uses the same condition as the branch that shows the grid.
    Restore(focus, !state.loading && state.error == null)
}

/** The home feed: the featured card beside the continue grid, then one row per section. */
@Composable
fun HomeFeed(
        scroll: AnchoredScroll,
        state: HomeState,
        focus: ScreenFocus,
        onOpen: (String) -> Unit,
        onItemClick: (WideModel) -> Unit,
) {
    // A remembered card that left the feed is forgotten, so the default card takes the focus.
    ForgetMissing(focus, remember(state) {
        linkedSetOf<String>().apply {
            state.featured?.let { add(it.key) }
            state.continueItems.mapTo(this) { it.key }
            state.rows.forEach { row -> row.items.mapTo(this) { it.key } }
        }
    })
    // The bottom space lets the last row scroll above the screen edge.
    Column(
            Modifier.fillMaxSize()
                    .anchorViewport(scroll)
                    .verticalScroll(scroll.scroll as ScrollState)
                    .padding(top = 44.dp, bottom = 200.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        state.featured?.let { featured ->
            Column(Modifier.anchoredRow(scroll)) {
                SectionTitle("Продолжить просмотр", state.continueCount)
                // focusRestorer returns focus to the last focused card when the row is re-entered.
                Row(
                        Modifier.padding(start = 60.dp, top = 13.dp, bottom = 14.dp).focusRestorer(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    FeaturedCard(featured, { onOpen(featured.key) }, Modifier.remembered(focus, featured.key, true))
                    ContinueGrid(state, focus, onItemClick)
                }
            }
        }
        // Keyed by row, so a row that moves keeps its own remembered content.
        for (row in state.rows) {
            key(row.key) {
                ContentRow(row.title, row.count, Modifier.anchoredRow(scroll)) {
                    items(row.items, key = { it.key }) { poster ->
                        // With no featured card, the first poster of the first row takes the first
                        // focus.
                        val first = state.featured == null && poster === state.rows.first().items.first()
                        PosterCard(poster, { onOpen(poster.key) }, Modifier.remembered(focus, poster.key, first))
                    }
                }
            }
        }
    }
}
