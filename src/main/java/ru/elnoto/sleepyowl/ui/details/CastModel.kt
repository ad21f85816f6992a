/*
 * Data class for one cast entry; role, image and personId may be null.
 */
package ru.elnoto.sleepyowl.ui.details

import java.util.UUID
import ru.elnoto.sleepyowl.ui.components.RemoteImageSpec

data class CastModel(
    val key: String,
    val name: String,
    val role: String?,
    val letters: String,
    val image: RemoteImageSpec?,
    val personId: UUID?,
)
