/*
 * Data class bundling one item's display values under a UUID id, with nullable text fields and
 * lists of badges, tracks and cast entries.
 */
package ru.elnoto.sleepyowl.ui.details

import java.util.UUID
import ru.elnoto.sleepyowl.ui.components.RemoteImageSpec

/**
 * Generated equals compares every property, including the audio, subtitles and cast lists element
 * by element.
 */
data class DetailsModel(
    val id: UUID,
    val label: String,
    val title: String,
    val subtitle: String?,
    val rating: String?,
    val age: String?,
    val year: String?,
    val runtime: String?,
    val genres: String?,
    val description: String?,
    val poster: RemoteImageSpec?,
    val backdropUrl: String?,
    val badges: List<String>,
    val fileLine: String?,
    val resumeMs: Long,
    val remainingMinutes: Int?,
    val favorite: Boolean,
    val played: Boolean,
    val audio: List<TrackOption>,
    val subtitles: List<TrackOption>,
    val castTitle: String,
    val cast: List<CastModel>,
)
