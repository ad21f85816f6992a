/*
 * Immutable snapshot of the details screen: loading flag, error, item, audio and subtitle values,
 * and similar posters.
 */
package ru.elnoto.sleepyowl.ui.details

import ru.elnoto.sleepyowl.ui.components.PosterModel

data class DetailsState(
        val loading: Boolean,
        val error: String?,
        val item: DetailsModel?,
        val audio: Int?,
        val subtitle: Int?,
        val similar: List<PosterModel>,
)
