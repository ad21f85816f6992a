/*
 * Renders one episode card inside a lazy row: it looks up the episode by position, registers it
 * with the screen focus under its key, and reports an offset index whenever the card gains focus.
 */
package ru.elnoto.sleepyowl.ui.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.remembered

private class EpisodeRowItem(
    private val items: List<SeriesEpisode>,
    private val season: SeriesSeason,
    private val onClick: (SeriesEpisode) -> Unit,
    private val focus: ScreenFocus,
    private val defaultKey: String,
    private val onFocused: (Int) -> Unit,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        // The reported index is offset by season.first: with season.first 10 and index 2,
        // onFocused receives 12.
        val seasonIndex = season.first + index
        EpisodeCard(
            episode,
            { onClick(episode) },
            Modifier
                .remembered(focus, episode.key, episode.key == defaultKey)
                .onFocusChanged { if (it.hasFocus) onFocused(seasonIndex) },
        )
    }
}
