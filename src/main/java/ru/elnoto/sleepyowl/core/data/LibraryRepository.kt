/*
 * Reads library data from a Jellyfin server and maps it to the app's model types. Each read runs
 * its API call through session.call and converts the response. Most results are kept in the
 * SessionCache under a string key built from the arguments and tagged Stable or UserData, the
 * latter for results that carry per-user state. search and searchPeople skip the cache and query
 * the server on every call. Calls that pass userId need requireSession to return the current
 * session.
 */
package ru.elnoto.sleepyowl.core.data

import java.util.UUID

import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.libraryApi
import org.jellyfin.sdk.api.client.extensions.mediaSegmentsApi
import org.jellyfin.sdk.api.client.extensions.personsApi
import org.jellyfin.sdk.api.client.extensions.tvShowsApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.api.client.extensions.userViewsApi
import org.jellyfin.sdk.model.api.SortOrder

import ru.elnoto.sleepyowl.core.data.model.ItemDetails
import ru.elnoto.sleepyowl.core.data.model.ItemKind
import ru.elnoto.sleepyowl.core.data.model.ItemQuery
import ru.elnoto.sleepyowl.core.data.model.ItemSort
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.core.data.model.LibraryType
import ru.elnoto.sleepyowl.core.data.model.LibraryView
import ru.elnoto.sleepyowl.core.data.model.MediaSegment
import ru.elnoto.sleepyowl.core.data.model.Page
import ru.elnoto.sleepyowl.core.data.model.Person
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession

class LibraryRepository(val session: JellyfinSession, val cache: SessionCache) {
  suspend fun views(): List<LibraryView> = cache.get("views", SessionCache.Kind.Stable) {
    session.call { api ->
      // Only movie, TV show and untyped views are kept.
      api.userViewsApi.getUserViews(userId = userId).content.items.map { it.toView() }.filter { it.type != LibraryType.Other }
    }
  }

  /**
   * The cache key uses the query's string form plus start and limit, so a different page or page
   * size is fetched and cached separately.
   */
  suspend fun items(query: ItemQuery, start: Int, limit: Int): Page<ItemSummary> {
    return cache.get(
      "items:$query:$start:$limit:false",
      SessionCache.Kind.UserData,
    ) {
      // When both unplayedOnly and playedOnly are set, unplayedOnly wins and isPlayed is false.
      // Kinds without a base kind are dropped, so a query whose kinds all map to null sends an
      // empty type list.
      val result = session.call {
        it.itemsApi.getItems(
          userId = userId,
          parentId = query.parentId,
          recursive = true,
          includeItemTypes = query.kinds.mapNotNull { kind -> kind.toBaseKind() },
          sortBy = listOf(query.sort.toSortBy()),
          sortOrder = listOf(if (query.descending) SortOrder.DESCENDING else SortOrder.ASCENDING),
          isPlayed = if (query.unplayedOnly) false else if (query.playedOnly) true else null,
          isFavorite = if (query.favoritesOnly) true else null,
          genres = listOfNotNull(query.genre),
          personIds = listOfNotNull(query.personId),
          searchTerm = query.searchTerm,
          fields = CARD_FIELDS,
          startIndex = start,
          limit = limit,
        ).content
      }
      // The page ends right after the last item the server returned.
      Page(ArrayList(result.items.map { it.toSummary() }), start, start + result.items.size)
    }
  }

  /**
   * Uses the same filters as items but omits sort and fields. With limit 0 and
   * enableTotalRecordCount, the server returns no items and only the total. For example, if 37
   * items match, the result is 37.
   */
  suspend fun count(query: ItemQuery): Int = cache.get(
    "count:$query",
    // A count filtered by played or favourite state changes with that state.
    if (query.unplayedOnly || query.playedOnly || query.favoritesOnly) SessionCache.Kind.UserData else SessionCache.Kind.Stable,
  ) {
    session.call {
      it.itemsApi.getItems(
        userId = userId,
        parentId = query.parentId,
        recursive = true,
        includeItemTypes = query.kinds.mapNotNull { kind -> kind.toBaseKind() },
        isPlayed = if (query.unplayedOnly) false else if (query.playedOnly) true else null,
        isFavorite = if (query.favoritesOnly) true else null,
        genres = listOfNotNull(query.genre),
        personIds = listOfNotNull(query.personId),
        searchTerm = query.searchTerm,
        limit = 0,
        enableTotalRecordCount = true,
      ).content.totalRecordCount
    }
  }

  /**
   * Cached as UserData because the mapped details can reflect played or favourite state. item()
   * reads its summary from this same cache entry.
   */
  suspend fun details(itemId: UUID): ItemDetails = cache.get("details:$itemId", SessionCache.Kind.UserData) {
    session.call {
      it.userLibraryApi.getItem(itemId, userId).content.toDetails()
    }
  }

  /** The item's card data, taken from its cached [details]. */
  suspend fun item(itemId: UUID): ItemSummary = details(itemId).summary

  /**
   * Skippable segments sorted by start; unknown kinds and segments that end before they start
   * are dropped.
   */
  suspend fun segments(itemId: UUID): List<MediaSegment> = cache.get("segments:$itemId", SessionCache.Kind.Stable) {
    // Filtering and sorting run inside the cache block, so the cached list is already cleaned. A
    // segment from 5000 to 5000 ms is dropped because the end must be strictly after the start.
    session.call {
      it.mediaSegmentsApi.getItemSegments(itemId).content.items
    }.mapNotNull { segment -> segment.toSegment()?.takeIf { it.endMs > it.startMs } }.sortedBy { it.startMs }
  }

  /**
   * Episodes are requested with FEATURED_FIELDS, while seasons and most other lists use
   * CARD_FIELDS.
   */
  suspend fun episodes(seriesId: UUID): List<ItemSummary> = cache.get("episodes:$seriesId:${null}", SessionCache.Kind.UserData) {
    session.call {
      it.tvShowsApi.getEpisodes(seriesId, userId = userId, fields = FEATURED_FIELDS).content.items.map { item -> item.toSummary() }
    }
  }

  suspend fun seasons(seriesId: UUID): List<ItemSummary> = cache.get("seasons:$seriesId", SessionCache.Kind.UserData) {
    session.call {
      it.tvShowsApi.getSeasons(seriesId, userId = userId, fields = CARD_FIELDS).content.items.map { item -> item.toSummary() }
    }
  }

  /** Items the server finds similar to [itemId], at most 20. */
  suspend fun similar(itemId: UUID): List<ItemDetails> = cache.get("similar:$itemId:20", SessionCache.Kind.UserData) {
    // The limit of 20 here matches the ":20" in the cache key. Changing one without the other
    // would let entries cached under the old size be served as the new one.
    session.call {
      it.libraryApi.getSimilarItems(itemId, userId = userId, limit = 20, fields = CARD_FIELDS).content.items.map { item -> item.toDetails() }
    }
  }

  /** A person by [personId]: name and photo. */
  suspend fun person(personId: UUID): Person = cache.get("person:$personId", SessionCache.Kind.Stable) {
    // Uses the same getItem endpoint as details but maps the result to a Person. It is cached
    // under its own key and kind.
    session.call {
      it.userLibraryApi.getItem(personId, userId).content.toPerson()
    }
  }

  /** Movies, shows and episodes with [personId], newest first, first page of up to 500 items. */
  suspend fun filmography(personId: UUID): List<ItemSummary> = items(
    ItemQuery(
      kinds = setOf(ItemKind.Movie, ItemKind.Series, ItemKind.Episode),
      sort = ItemSort.PremiereDate,
      descending = true,
      personId = personId,
    ),
    0,
    500,
  ).items

  /**
   * A null parent yields the key "latest:null:20" and sends no parentId. groupItems asks the
   * server to group the newest additions.
   */
  suspend fun latest(parent: UUID? = null): List<ItemSummary> = cache.get("latest:$parent:20", SessionCache.Kind.UserData) {
    session.call {
      it.userLibraryApi.getLatestMedia(
        userId = userId,
        parentId = parent,
        fields = CARD_FIELDS,
        includeItemTypes = emptyList(),
        enableImageTypes = emptyList(),
        limit = 20,
        groupItems = true,
      ).content.map { item -> item.toSummary() }
    }
  }

  /**
   * Scoped to the view's id and searched recursively beneath it. The result is neither cached nor
   * stored.
   */
  suspend fun search(term: String, view: LibraryView, limit: Int): List<ItemSummary> = session.call {
    it.itemsApi.getItems(
      userId = userId,
      parentId = view.id,
      searchTerm = term,
      recursive = true,
      fields = CARD_FIELDS,
      limit = limit,
    ).content.items
  }.map { it.toSummary() }

  /**
   * Searches people across the server with no parent scope and no caching.
   */
  suspend fun searchPeople(term: String, limit: Int): List<Person> = session.call {
    it.personsApi.getPersons(searchTerm = term, limit = limit, userId = userId).content.items
  }.map { it.toPerson() }

  /**
   * Read on each access instead of being stored, so it follows whatever session requireSession
   * returns at call time.
   */
  val userId: UUID
    get() = session.requireSession().userId
}
