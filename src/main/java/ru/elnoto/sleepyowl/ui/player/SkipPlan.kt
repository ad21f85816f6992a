package ru.elnoto.sleepyowl.ui.player

import ru.elnoto.sleepyowl.core.data.model.MediaSegment

/**
 * The episode's skippable segments, plus an optional [credits] segment ([creditsAuto] marks how the
 * credits segment was obtained).
 */
internal data class SkipPlan(
    val skips: ArrayList<Skippable>,
    val credits: MediaSegment?,
    val creditsAuto: Boolean,
) {
    /** Flattened skips + credits. */
    val spans: List<MediaSegment> = skips.map { it.segment } + listOfNotNull(credits)

    /**
     * The first skip whose segment contains [posMs], excluding the segment's last second.
     */
    fun skipAt(posMs: Long): Skippable? = skips.firstOrNull { posMs >= it.segment.startMs && posMs < it.segment.endMs - 1000 }
}
