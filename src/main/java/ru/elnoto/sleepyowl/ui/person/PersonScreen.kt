/*
 * Shows one person's page from the view model's state: an empty box while loading, the error text
 * on failure, and otherwise a single lazy grid with the header across the full width and the
 * filmography posters below it. One LazyGridState drives both AnchoredScrolling and the grid, so
 * row anchoring follows the grid's own scroll. Poster clicks look up the poster key in the view
 * model's targets and navigate through CardMapper. Focus is remembered per poster key on the
 * screen's ScreenFocus.
 */
package ru.elnoto.sleepyowl.ui.person

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.AnchoredScroll
import ru.elnoto.sleepyowl.ui.components.AnchoredScrolling
import ru.elnoto.sleepyowl.ui.components.Avatar
import ru.elnoto.sleepyowl.ui.components.PosterCard
import ru.elnoto.sleepyowl.ui.components.RemoteImage
import ru.elnoto.sleepyowl.ui.components.anchorViewport
import ru.elnoto.sleepyowl.ui.components.anchoredRow
import ru.elnoto.sleepyowl.ui.components.fullItem
import ru.elnoto.sleepyowl.ui.focus.Restore
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.rememberScreenFocus
import ru.elnoto.sleepyowl.ui.focus.remembered
import ru.elnoto.sleepyowl.ui.model.CardMapper
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/**
 * Koin builds the view model with person.personId as its parameter.
 */
@Composable
fun PersonScreen(
    person: Screen.Person,
    onNavigate: (Screen) -> Unit,
    viewModel: PersonViewModel = koinViewModel { parametersOf(person.personId) },
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val focus = rememberScreenFocus()
    // The grid state is created above the when, so it survives the switch from loading to content.
    val gridState = rememberLazyGridState()
    // Loading is checked first, so an error is shown only after loading ends. While loading, the
    // screen is an empty box with no text.
    when {
        state.loading -> Box(Modifier.fillMaxSize())
        state.error == null -> AnchoredScrolling(gridState, 44.dp) {
            // it is the AnchoredScroll from AnchoredScrolling; its 44.dp offset matches the grid's
            // 44.dp top content padding.
            PersonContent(gridState, viewModel, state, onNavigate, focus, it)
        }
        else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            BasicText("Не удалось загрузить: ${state.error}", style = AppType.Body)
        }
    }
    // Focus is restored only once the content is shown.
    Restore(focus, !state.loading && state.error == null)
}

/**
 * The person's page as one grid: the header across the full width, then the filmography posters.
 */
@Composable
fun PersonContent(
    gridState: LazyGridState,
    viewModel: PersonViewModel,
    state: PersonState,
    onNavigate: (Screen) -> Unit,
    focus: ScreenFocus,
    scroll: AnchoredScroll,
) {
    // FixedSize fits as many 110dp columns as the width allows, counting the 14dp gaps. For
    // example, 960dp minus 120dp of side padding leaves 840dp, and (840 + 14) / (110 + 14) = 6
    // columns.
    LazyVerticalGrid(
        columns = GridCells.FixedSize(110.dp),
        modifier = Modifier.fillMaxSize().anchorViewport(scroll),
        state = gridState,
        contentPadding = PaddingValues(start = 60.dp, top = 44.dp, end = 60.dp, bottom = 200.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The header is registered before the posters, so it always precedes them in the grid.
        fullItem("header", "header") { PersonHeader(state) }
        // Lazy grid keys must be unique, so poster keys cannot repeat or equal "header".
        // items.first() runs only inside an item, so an empty list never reaches it.
        items(state.items, key = { it.key }, contentType = { "poster" }) { poster ->
            PosterCard(
                poster,
                // A poster whose key has no entry in targets ignores clicks.
                { viewModel.targets[poster.key]?.let { onNavigate(CardMapper.target(it)) } },
                // The first poster of the list is the one focused initially.
                Modifier.padding(bottom = 18.dp).anchoredRow(scroll)
                    .remembered(focus, poster.key, poster === state.items.first()),
            )
        }
    }
}

/** Photo (or monogram), name and the credit count line. */
@Composable
fun PersonHeader(state: PersonState) {
    // The 26dp bottom padding separates the header from the first poster row.
    Row(
        Modifier.padding(bottom = 26.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 32dp corner on a 64dp square makes the photo a circle, the same size as the monogram.
        if (state.photo != null) {
            RemoteImage(state.photo, 32.dp, Modifier.size(64.dp))
        } else {
            // Without a photo, the avatar shows state.letters at 22sp.
            Avatar(state.name, state.name, 64.dp, AppType.CardTitle.copy(fontSize = 22.sp), label = state.letters)
        }
        Column {
            // A long name stays on one line and ends in an ellipsis.
            BasicText(
                state.name,
                style = AppType.Display.copy(fontSize = 36.sp, lineHeight = 38.sp, letterSpacing = (-0.03).em),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The summary line has no line limit, so it wraps.
            BasicText(
                state.summary,
                style = AppType.MonoLabel.copy(color = AppColors.TextMuted),
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
