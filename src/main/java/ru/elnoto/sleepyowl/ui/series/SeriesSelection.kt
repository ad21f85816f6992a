/*
 * Holds the series page's season and episode as Compose state and saves them as a two-item list,
 * so the selection survives recreation.
 */
package ru.elnoto.sleepyowl.ui.series

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue

/** The selected season and episode of the series page. */
class SeriesSelection(season: Int, episode: Int) {
    var season by mutableIntStateOf(season)
    var episode by mutableIntStateOf(episode)

    companion object {
        // Restore reads back in save order: season at index 0, episode at 1.
        val Saver = listSaver<SeriesSelection, Int>(
            save = { listOf(it.season, it.episode) },
            restore = { SeriesSelection(it[0], it[1]) },
        )
    }
}
