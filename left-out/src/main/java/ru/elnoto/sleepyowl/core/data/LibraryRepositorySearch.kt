/*
 * Searches one library view for a term and returns the raw item DTOs. Only the view's direct
 * children are searched, filtered to the item types derived from the view's kinds.
 */
package ru.elnoto.sleepyowl.core.data

import org.jellyfin.sdk.api.okhttp.OkHttpClient
import org.jellyfin.sdk.model.api.BaseItemDto

import ru.elnoto.sleepyowl.core.data.model.ItemKind
import ru.elnoto.sleepyowl.core.data.model.LibraryView

/** Поиск по одной библиотеке. */
internal class LibraryRepositorySearch(
    private val repository: LibraryRepository,
    private val view: LibraryView,
    private val limit: Int,
    private val term: String,
) {
    /**
     * The caller supplies the HTTP client, and the repository is used only for its userId.
     */
    suspend operator fun invoke(client: OkHttpClient): List<BaseItemDto> {
        // Any view kind without a base-kind mapping is dropped by mapNotNull. recursive = false
        // keeps nested items out of the results.
        val response = client.libraryApi.getItems(
            parentId = view.id,
            userId = repository.userId,
            recursive = false,
            searchTerm = term,
            limit = limit,
            fields = CARD_FIELDS,
            includeItemTypes = view.itemKinds.mapNotNull(ItemKind::toBaseKind),
        )
        return response.content.items
    }
}
