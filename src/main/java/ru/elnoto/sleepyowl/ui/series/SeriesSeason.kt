/*
 * Immutable season record: display strings, episode start and count, target and divider indices,
 * and a WatchTarget.
 */
package ru.elnoto.sleepyowl.ui.series

import ru.elnoto.sleepyowl.ui.menu.WatchTarget

data class SeriesSeason(
    val key: String,
    val label: String,
    val stat: String,
    val mapLabel: String,
    val firstEpisode: Int,
    val count: Int,
    val target: Int,
    val dividerIndex: Int,
    val watch: WatchTarget,
)
