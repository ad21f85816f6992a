/*
 * Immutable snapshot of the person screen: loading flag, optional error, name, letters, photo,
 * summary and the poster items shown in the grid.
 */
package ru.elnoto.sleepyowl.ui.person

import ru.elnoto.sleepyowl.ui.components.PosterModel
import ru.elnoto.sleepyowl.ui.components.RemoteImageSpec

data class PersonState(
    val loading: Boolean = false,
    val error: String? = null,
    val name: String = "",
    val letters: String = "",
    val photo: RemoteImageSpec? = null,
    val summary: String = "",
    val items: List<PosterModel> = emptyList(),
)
