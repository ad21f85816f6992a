/*
 * One person entry in a search group: key, name, letters, optional photo.
 */
package ru.elnoto.sleepyowl.ui.search

import ru.elnoto.sleepyowl.ui.components.RemoteImageSpec

data class PersonCardModel(
    val key: String,
    val name: String,
    val letters: String,
    val photo: RemoteImageSpec?,
)
