/*
 * Queries the server once for person items matching a search term, up to limit, and returns only
 * the item list.
 */
package ru.elnoto.sleepyowl.core.data

import org.jellyfin.sdk.api.client.extensions.libraryApi
import org.jellyfin.sdk.api.okhttp.OkHttpClient
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.BaseItemKind

suspend fun LibraryRepository.searchPeople(client: OkHttpClient, limit: Int, term: String): List<BaseItemDto> {
    // The total count is turned off, since only the items are used.
    val response = client.libraryApi.getItems(
        userId = userId,
        limit = limit,
        searchTerm = term,
        includeItemTypes = listOf(BaseItemKind.PERSON),
        enableTotalRecordCount = false,
    )
    return response.content.items
}
