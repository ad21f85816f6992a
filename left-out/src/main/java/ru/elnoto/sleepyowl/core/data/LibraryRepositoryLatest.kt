/*
 * Fetches the most recently added items under one parent for the current user and returns either a
 * list of summaries or the full details of the first item, depending on the kind byte. invoke
 * picks the path. Both paths send the same request through repository.session.call, built from
 * parentId, repository.userId and kind. details() then turns that first item's people, primary
 * images, first media source and chapters into model types.
 */
package ru.elnoto.sleepyowl.core.data

import java.util.UUID

import org.jellyfin.sdk.model.api.ImageType

import ru.elnoto.sleepyowl.core.data.model.Chapter
import ru.elnoto.sleepyowl.core.data.model.ImageKind
import ru.elnoto.sleepyowl.core.data.model.ImageRef
import ru.elnoto.sleepyowl.core.data.model.ItemDetails
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.core.data.model.Person
import ru.elnoto.sleepyowl.core.data.model.PersonKind

/** «Последнее добавленное» — [summaries] либо полная [details]. */
internal class LibraryRepositoryLatest(
    private val repository: LibraryRepository,
    private val parentId: UUID,
    private val kind: Byte,
) {
    /**
     * A kind of 1 gives ItemDetails and any other value gives List<ItemSummary>, so the return
     * type is Any? and callers must cast to the type that matches the kind they passed.
     */
    suspend operator fun invoke(): Any? = when (kind.toInt()) {
        1 -> details()
        else -> summaries()
    }

    private suspend fun summaries(): List<ItemSummary> {
        val items = repository.session.call(
            latestRequest(parentId, repository.userId, kind.toInt()),
        )
        // Each DTO is mapped on its own and the server's order is kept.
        return items.map { it.toSummary() }
    }

    /**
     * If the request returns an empty list, first() throws NoSuchElementException instead of
     * returning null.
     */
    private suspend fun details(): ItemDetails {
        // Same request as summaries(), but only the first item of its list is read.
        val dto = repository.session.call(
            latestRequest(parentId, repository.userId, kind.toInt()),
        ).first()
        // originalTitle becomes null when it equals name, studios without a name are skipped,
        // blank roles become null, and GuestStar is counted as Actor. Chapter starts are cut down
        // by integer division, so 600 005 000 ticks becomes 60 000 ms.
        return ItemDetails(
            item = dto.toSummary(),
            originalTitle = dto.originalTitle?.takeIf { it != dto.name },
            tagline = dto.taglines?.firstOrNull(),
            studios = dto.studios.orEmpty().mapNotNull { it.name },
            people = dto.people.orEmpty().map { person ->
                Person(
                    id = person.id,
                    name = person.name.orEmpty(),
                    role = person.role?.takeIf(String::isNotBlank),
                    kind = when (person.type.serialName) {
                        "Writer" -> PersonKind.Writer
                        "Producer" -> PersonKind.Producer
                        "Actor" -> PersonKind.Actor
                        "Director" -> PersonKind.Director
                        "GuestStar" -> PersonKind.Actor
                        else -> PersonKind.Other
                    },
                    photo = person.primaryImageTag?.let {
                        // A photo exists only when the person has a primary image tag. Its blur
                        // hash is looked up first by image type and then by that tag, and it is
                        // null when either lookup misses.
                        ImageRef(
                            itemId = person.id,
                            kind = ImageKind.Primary,
                            tag = it,
                            blurHash = person.imageBlurHashes
                                ?.get(ImageType.PRIMARY)
                                ?.get(it),
                        )
                    },
                )
            },
            mediaInfo = dto.mediaSources?.firstOrNull()?.toMediaInfo(),
            // Тики в миллисекунды: 1 мс = 10 000 тиков.
            chapters = dto.chapters.orEmpty().map { ch ->
                Chapter(ch.startPositionTicks / 10_000L, ch.name.orEmpty())
            },
        )
    }
}
