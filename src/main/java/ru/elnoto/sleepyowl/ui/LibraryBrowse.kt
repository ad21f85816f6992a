package ru.elnoto.sleepyowl.ui

import java.util.UUID
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.api.ItemSortBy

/**
 * The children of the folder or collection [parentId] in name order; with [episodes], every
 * episode below it in season and episode order.
 */
suspend fun Library.browse(parentId: UUID, episodes: Boolean = false): List<BaseItemDto> =
    session.call {
        itemsApi.getItems(
            userId = session.requireSession().userId,
            parentId = parentId,
            recursive = episodes,
            includeItemTypes = if (episodes) listOf(BaseItemKind.EPISODE) else emptyList(),
            sortBy =
                if (episodes) listOf(ItemSortBy.PARENT_INDEX_NUMBER, ItemSortBy.INDEX_NUMBER)
                else listOf(ItemSortBy.SORT_NAME),
        ).content.items
    }

/** What the items screen shows for [parentId]. */
suspend fun BrowseViewModel.items(parentId: UUID, episodes: Boolean): List<BaseItemDto> = library.browse(parentId, episodes)
