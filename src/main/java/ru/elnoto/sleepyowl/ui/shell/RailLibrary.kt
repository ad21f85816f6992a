/*
 * Immutable value holding a UUID, name and icon, compared field by field.
 */
package ru.elnoto.sleepyowl.ui.shell

import ru.elnoto.sleepyowl.ui.components.AppIcon
import java.util.UUID

data class RailLibrary(
    val id: UUID,
    val name: String,
    val icon: AppIcon,
)
