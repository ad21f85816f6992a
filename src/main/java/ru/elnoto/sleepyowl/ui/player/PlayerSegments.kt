package ru.elnoto.sleepyowl.ui.player

import java.util.UUID
import ru.elnoto.sleepyowl.core.data.model.MediaSegment

/**
 * Segments for the currently loaded item, tagged with its id.
 */
data class PlayerSegments(val itemId: UUID, val segments: List<MediaSegment>)
