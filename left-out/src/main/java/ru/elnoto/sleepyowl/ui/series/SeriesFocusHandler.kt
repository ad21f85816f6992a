/*
 * Keeps the shared SeriesSelection in step with focus and scrolls the episodes row to match. The
 * first handler takes focused episode indexes and follows the episode's season. The second takes
 * focused season indexes, jumps the selection to that season's target episode and scrolls to it.
 */
package ru.elnoto.sleepyowl.ui.series

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SeriesFocusHandler(
    private val selection: SeriesSelection,
    private val model: SeriesModel,
    private val episodesRow: LazyListState,
    private val scope: CoroutineScope,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        selection.episode = index
        val season = model.episodes[index].season
        if (season != selection.season) {
            selection.season = season
            // The scroll is skipped when the item at the season's index is already visible, but
            // the selection has already changed.
            if (episodesRow.layoutInfo.visibleItemsInfo.any { it.index == season }) return
            scope.launch { episodesRow.animateScrollToItem(season) }
        }
    }
}

private class SeriesSeasonFocusHandler(
    private val selection: SeriesSelection,
    private val model: SeriesModel,
    private val scope: CoroutineScope,
    private val episodesRow: LazyListState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Refocusing the season that is already selected does nothing, so the chosen episode is
        // not reset.
        if (index != selection.season) {
            selection.season = index
            val season = model.seasons[index]
            selection.episode = season.target
            // The first episode of a season scrolls to the season divider, others to the row before them.
            val row = if (season.target == season.first) season.dividerIndex
                else model.episodes[season.target].rowIndex - 1
            // Example: a target at rowIndex 7 that is not the season's first episode scrolls to
            // item 6.
            scope.launch { episodesRow.animateScrollToItem(row) }
        }
    }
}
