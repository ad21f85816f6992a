/*
 * Navigation destinations as a sealed interface, so a when over Screen can cover every case; data
 * classes carry each screen's ids and options, and the data objects stand for screens without
 * arguments.
 */
package ru.elnoto.sleepyowl.ui

import java.util.UUID

import ru.elnoto.sleepyowl.playback.api.EngineId
import ru.elnoto.sleepyowl.playback.api.StreamSelection
import ru.elnoto.sleepyowl.ui.shell.Tab

/** Destinations the app can navigate to. */
sealed interface Screen {
    data class Detail(val itemId: UUID) : Screen
    /**
     * episodes defaults to false when it is left out.
     */
    data class Items(val parentId: UUID, val title: String, val episodes: Boolean = false) : Screen
    data class License(val name: String, val license: String, val asset: String) : Screen
    data object Login : Screen
    data class Person(val personId: UUID) : Screen
    /**
     * streams, startFraction and engine may be omitted; startPositionMs must always be given.
     */
    data class Player(
        val itemId: UUID,
        val startPositionMs: Long,
        val streams: StreamSelection? = null,
        val startFraction: Double? = null,
        val engine: EngineId? = null,
    ) : Screen
    /**
     * library is optional and defaults to null.
     */
    data class Root(val tab: Tab, val account: String, val library: UUID? = null) : Screen
    data object Settings : Screen
    /**
     * episodeId can be null but has no default, so every caller must pass it.
     */
    data class Series(val seriesId: UUID, val episodeId: UUID?) : Screen
    /**
     * startIndex defaults to 0.
     */
    data class Tour(val startIndex: Int = 0) : Screen
}
