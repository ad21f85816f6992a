package ru.elnoto.sleepyowl.ui.player

import java.util.UUID
import ru.elnoto.sleepyowl.core.data.model.MediaSegment

/**
 * Segments tied to the item they belong to; [of] yields nothing for any other item.
 */
data class SegmentSet(val itemId: UUID? = null, val segments: Set<MediaSegment> = emptySet()) {
    fun of(id: UUID?) = if (id == itemId) segments else emptySet()
    /**
     * Adding for a different id drops the old segments and retags the set.
     */
    fun plus(id: UUID?, segment: MediaSegment) = SegmentSet(id, of(id) + segment)
}
