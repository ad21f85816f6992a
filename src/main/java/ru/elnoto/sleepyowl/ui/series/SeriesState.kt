/*
 * Immutable state snapshot: a loading flag, an optional error and item, badge strings, audio and
 * subtitle TrackOption lists, and optional selected indices and labels for each.
 */
package ru.elnoto.sleepyowl.ui.series

import ru.elnoto.sleepyowl.ui.details.TrackOption

data class SeriesState(
    val loading: Boolean,
    val error: String?,
    val item: SeriesModel?,
    val badges: List<String>,
    val audio: List<TrackOption>,
    val subtitles: List<TrackOption>,
    val selectedAudio: Int?,
    val selectedSubtitle: Int?,
    val audioLabel: String?,
    val subtitleLabel: String?,
)
