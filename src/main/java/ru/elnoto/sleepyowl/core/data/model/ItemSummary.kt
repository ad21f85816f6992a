/*
 * Describes one library item as serializable data: id, kind and name are required, and every other
 * property falls back to null, an empty genre list or a default UserState when missing from
 * decoded input.
 */
package ru.elnoto.sleepyowl.core.data.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class ItemSummary(
    @Contextual val id: UUID,
    val kind: ItemKind,
    val name: String,
    val year: Int? = null,
    val communityRating: Float? = null,
    val officialRating: String? = null,
    val runtimeMs: Long? = null,
    val overview: String? = null,
    val genres: List<String> = emptyList(),
    val videoWidth: Int? = null,
    val dateAddedAt: Long? = null,
    val premiereAt: Long? = null,
    @Contextual val seriesId: UUID? = null,
    val seriesName: String? = null,
    @Contextual val seasonId: UUID? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val episodeNumberEnd: Int? = null,
    val childCount: Int? = null,
    val user: UserState = UserState(),
    val primary: ImageRef? = null,
    val backdrop: ImageRef? = null,
    val thumb: ImageRef? = null,
    val seriesPrimary: ImageRef? = null,
    val logo: ImageRef? = null
)
