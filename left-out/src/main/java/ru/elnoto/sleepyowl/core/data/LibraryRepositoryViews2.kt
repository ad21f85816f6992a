/*
 * Converts the user's server views into LibraryView values, keeping only movie, show and untyped
 * libraries, and reads the current user's configuration.
 */
package ru.elnoto.sleepyowl.core.data

import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.api.client.extensions.userViewsApi
import org.jellyfin.sdk.model.api.CollectionType
import org.jellyfin.sdk.model.api.ImageType
import ru.elnoto.sleepyowl.core.data.model.ImageKind
import ru.elnoto.sleepyowl.core.data.model.LibraryType
import ru.elnoto.sleepyowl.core.data.model.LibraryView

suspend fun LibraryRepository.views(): List<LibraryView> {
    val dtos = session.call { userViewsApi.getUserViews(userId).content.items }
    return dtos
        .map { dto ->
            LibraryView(
                id = dto.id,
                name = dto.name.orEmpty(),
                type = when (dto.collectionType) {
                    CollectionType.MOVIES -> LibraryType.Movies
                    CollectionType.TVSHOWS -> LibraryType.Shows
                    // A view with no collection type counts as Mixed rather than Other, so it
                    // survives the filter below; a view of any other type, such as music, maps to
                    // Other and is dropped.
                    null -> LibraryType.Mixed
                    else -> LibraryType.Other
                },
                image = dto.imageTags?.get(ImageType.PRIMARY)?.let { tag ->
                    image(dto, dto.id, ImageKind.Primary, tag)
                },
            )
        }
        .filter { it.type != LibraryType.Other }
}

/**
 * The configuration comes back as Any?, so callers must cast it to use it.
 */
suspend fun UserSettingsRepository.userSettingsConfiguration(): Any? =
    session.call { userApi.getCurrentUser().content.configuration }
