package ru.elnoto.sleepyowl.core.data

import java.util.UUID

import org.daldano.sdk.api.client.extensions.itemsApi
import org.daldano.sdk.api.client.extensions.libraryApi
import org.daldano.sdk.api.client.extensions.mediaSegmentsApi
import org.daldano.sdk.api.client.extensions.personsApi
import org.daldano.sdk.api.client.extensions.showApi
import org.daldano.sdk.api.client.extensions.userViewsApi
import org.daldano.sdk.model.api.MediaSegmentDto

import ru.elnoto.sleepyowl.core.data.model.ItemQuery
import ru.elnoto.sleepyowl.core.data.model.LibraryView
import ru.elnoto.sleepyowl.core.data.model.MediaDetails
import ru.elnoto.sleepyowl.core.data.model.MediaSummary
import ru.elnoto.sleepyowl.core.data.model.Page
import ru.elnoto.sleepyowl.core.data.model.Person
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession

class LibraryRepository(val session: JellyfinSession, val cache: SessionCache) {
  suspend fun views(): List<LibraryView> = cache.get("views", SessionCache.Kind.Stable) {
    session.call { api ->
      api.userViewsApi.getUserViews(userId = userId).content.items.map { it.toView() }
    }
  }

  /**
   * The key holds the query, start and limit, so each page is cached apart. For example, start 40
   * and limit 20 with 7 items returned gives a page ending at 47, not 60.
   */
  suspend fun items(query: ItemQuery, start: Int, limit: Int): Page<MediaSummary> {
    return cache.get(
      "items:$query:$start:$limit:false",
      SessionCache.Kind.UserData,
    ) {
      val result = session.call {
        it.itemsApi.getItems(
          userId = userId,
          parentId = query.parent,
          ids = query.itemIds,
          recursive = query.recursive,
          fields = CARD_FIELDS,
          startIndex = start,
          limit = limit,
        ).content
      }
      // The page ends right after the last item the server returned.
      Page(result.items.map { it.toSummary() }, start, start + result.items.size)
    }
  }

  /**
   * Passing limit 0 with enableTotalRecordCount makes the server return only the total and no
   * items. The cache key holds only the query, so every page size and start shares one cached
   * count.
   */
  suspend fun count(query: ItemQuery): Int = cache.get("count:$query", SessionCache.Kind.Stable) {
    session.call {
      it.itemsApi.getItems(
        userId = userId,
        parentId = query.parent,
        ids = query.itemIds,
        recursive = query.recursive,
        limit = 0,
        enableTotalRecordCount = true,
      ).content.totalRecordCount
    }
  }

  suspend fun details(itemId: UUID): MediaDetails = cache.get("details:$itemId", SessionCache.Kind.UserData) {
    session.call {
      it.libraryApi.getItem(itemId, userId).content.toDetails()
    }
  }

  suspend fun segments(itemId: UUID): List<MediaSegmentDto> = cache.get("segments:$itemId", SessionCache.Kind.Stable) {
    session.call {
      it.mediaSegmentsApi.getItemSegments(itemId).content.items
    }
  }

  suspend fun episodes(seriesId: UUID): List<MediaDetails> = cache.get("episodes:$seriesId:${null}", SessionCache.Kind.UserData) {
    session.call {
      it.showApi.getEpisodes(seriesId, userId = userId, fields = FEATURED_FIELDS).content.items.map { item -> item.toDetails() }
    }
  }

  /**
   * The limit of 20 is fixed, so the key varies only by parent, and null is its own entry.
   */
  suspend fun latest(parent: UUID? = null): List<MediaSummary> = cache.get("latest:$parent:20", SessionCache.Kind.UserData) {
    session.call {
      it.libraryApi.getLatestMedia(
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
   * Search results are never cached, so each call goes to the server.
   */
  suspend fun search(term: String, type: LibraryView, limit: Int): List<MediaSummary> = session.call {
    it.itemsApi.getItems(
      userId = userId,
      parentId = type.id,
      searchTerm = term,
      recursive = true,
      fields = CARD_FIELDS,
      limit = limit,
    ).content.items
  }.map { it.toSummary() }

  /**
   * Like search, this asks the server on every call.
   */
  suspend fun searchPeople(term: String, limit: Int): List<Person> = session.call {
    it.personsApi.getPersons(searchTerm = term, limit = limit, userId = userId).content.items
  }.map { it.toPerson() }

  /**
   * Read from the session on each access rather than stored, so calls use the current session's
   * user.
   */
  val userId: UUID
    get() = session.requireSession().userId
}
