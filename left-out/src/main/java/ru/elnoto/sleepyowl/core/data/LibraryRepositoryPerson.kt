/*
 * Returns either a person or the sorted media segments of an item, depending on the kind byte. For
 * kind 0 it sends personRequest with the repository's userId and converts the result with
 * toPerson. For any other kind it sends segmentsRequest, maps each segment type to a SegmentKind
 * and converts ticks to milliseconds. It then drops unknown and empty segments and orders the rest
 * by start.
 */
package ru.elnoto.sleepyowl.core.data

import java.util.UUID

import org.jellyfin.sdk.model.api.MediaSegmentType

import ru.elnoto.sleepyowl.core.data.model.MediaSegment
import ru.elnoto.sleepyowl.core.data.model.SegmentKind

/** Персона по [id] либо отсортированные сегменты медиа элемента [id]. */
internal class LibraryRepositoryPerson(
    private val repository: LibraryRepository,
    private val id: UUID,
    private val kind: Byte,
) {
    /**
     * A kind of 0 yields a Person and any other value yields List<MediaSegment>, which is why the
     * result is Any?.
     */
    suspend operator fun invoke(): Any? = when (kind.toInt()) {
        0 -> repository.session
            .call(personRequest(id, repository.userId))
            .toPerson()

        else -> {
            // Тики переводятся в миллисекунды; неизвестные и пустые сегменты отбрасываются.
            repository.session.call(segmentsRequest(id))
                .mapNotNull { seg ->
                    val kind = when (seg.type) {
                        MediaSegmentType.INTRO -> SegmentKind.Intro
                        MediaSegmentType.RECAP -> SegmentKind.Recap
                        MediaSegmentType.PREVIEW -> SegmentKind.Preview
                        MediaSegmentType.OUTRO -> SegmentKind.Outro
                        MediaSegmentType.COMMERCIAL -> SegmentKind.Commercial
                        // Returning null from the mapNotNull lambda skips this segment entirely.
                        MediaSegmentType.UNKNOWN -> return@mapNotNull null
                    }
                    // Integer division floors both ends, so startTicks 50 000 and endTicks 59 999
                    // both become 5 ms, and the segment is dropped as empty.
                    MediaSegment(
                        kind = kind,
                        start = seg.startTicks / 10_000L,
                        end = seg.endTicks / 10_000L,
                    ).takeIf { it.end > it.start }
                }
                .sortedBy { it.start }
        }
    }
}
