/*
 * Serializable person record; encoding it needs a contextual UUID serializer registered for the
 * id.
 */
package ru.elnoto.sleepyowl.core.data.model

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class Person(
    @Contextual val id: UUID,
    val name: String,
    val role: String?,
    val kind: PersonKind,
    val image: ImageRef?,
)
