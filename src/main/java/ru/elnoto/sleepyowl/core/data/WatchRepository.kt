package ru.elnoto.sleepyowl.core.data

import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.playStateApi
import org.jellyfin.sdk.api.client.extensions.tvShowsApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.model.api.MediaType
import ru.elnoto.sleepyowl.core.data.model.ItemQuery
import ru.elnoto.sleepyowl.core.data.model.ItemSort
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.core.data.model.LibraryView
import ru.elnoto.sleepyowl.core.data.model.itemKinds
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession

/**
 * The "lean-back" read paths: favorites, the next-up and resume rows, and mutations
 * (set favorite, mark played).
 */
class WatchRepository internal constructor(
    private val session: JellyfinSession,
    private val cache: SessionCache,
    private val library: LibraryRepository,
) {
    /**
     * Read from the session on every access rather than stored, so each call uses the current
     * session's user.
     */
    val userId: UUID get() = session.requireSession().userId

    /** Everything the user has marked favorite within [view], first page of up to 500 items. */
    suspend fun favorites(view: LibraryView): List<ItemSummary> =
        library.items(ItemQuery(view.id, view.itemKinds, sort = ItemSort.Name, favoritesOnly = true), 0, 500).items

    /** Marks [itemId] as favorite (or not) for the signed-in user, and bumps user data. */
    suspend fun setFavorite(itemId: UUID, favorite: Boolean) {
        session.call {
            val api = userLibraryApi
            if (favorite) api.markFavoriteItem(itemId, userId) else api.unmarkFavoriteItem(itemId, userId)
        }
        // Runs only after the server call returns; if the call throws, user data is not bumped.
        session.bumpUserData(itemId)
    }

    /** Marks [itemId] as played (or unplayed), and bumps user data. */
    suspend fun setPlayed(itemId: UUID, played: Boolean) {
        session.call {
            val api = playStateApi
            if (played) api.markPlayedItem(itemId, userId) else api.markUnplayedItem(itemId, userId)
        }
        // Runs only after the server call returns; if the call throws, user data is not bumped.
        session.bumpUserData(itemId)
    }

    /** A homepage row: what's next up to watch under [parentId], capped at 20. Cached as user data. */
    suspend fun nextUp(parentId: UUID?): List<ItemSummary> {
        // The key carries the limit and parentId so each row gets its own cache entry; a null
        // parent shows up as "null" in the key.
        val key = "nextup:20:$parentId"
        return cache.get(key, SessionCache.Kind.UserData) {
            session.call {
                tvShowsApi.getNextUp(userId = userId, parentId = parentId, limit = 20, fields = FEATURED_FIELDS)
                    .content.items
            }.map { it.toSummary() }
        }
    }

    /** A homepage row: videos under [parentId] the user has started but not finished. Cached as user data. */
    suspend fun resume(parentId: UUID?, limit: Int = 60): List<ItemSummary> {
        // The limit is part of the key, so calls with different limits never share a cached list.
        val key = "resume:$limit:$parentId"
        return cache.get(key, SessionCache.Kind.UserData) {
            session.call {
                itemsApi.getResumeItems(
                    userId = userId,
                    limit = limit,
                    parentId = parentId,
                    fields = FEATURED_FIELDS,
                    mediaTypes = listOf(MediaType.VIDEO),
                    enableImageTypes = emptyList(),
                    excludeItemTypes = emptyList(),
                    includeItemTypes = emptyList(),
                    enableTotalRecordCount = true,
                    enableImages = true,
                    excludeActiveSessions = false,
                ).content.items
            }.map { it.toSummary() }
        }
    }

    /**
     * The continue-watching row across all libraries: started videos first, then next-up
     * episodes of series that have no started episode in the row.
     */
    suspend fun continueWatching(): List<ItemSummary> = coroutineScope {
        val next = async { nextUp(null) }
        val started = resume(null)
        val series = started.mapNotNullTo(HashSet()) { it.seriesId }
        started + next.await().filter { it.seriesId !in series }
    }
}
