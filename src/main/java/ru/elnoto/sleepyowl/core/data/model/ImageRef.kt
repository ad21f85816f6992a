/*
 * Identifies one image of an item by kind and tag, with an optional blurHash.
 */
package ru.elnoto.sleepyowl.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ImageRef(
    val itemId: ItemId,
    val kind: ImageKind,
    val tag: String,
    val blurHash: String? = null,
)
