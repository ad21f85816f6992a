/*
 * Wraps library calls so that failures become values: a failed count yields null, and a failed or
 * null latest list yields an empty list.
 */
package ru.elnoto.sleepyowl.ui.library

import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.core.data.model.LibraryView

internal suspend fun LibraryViewModel.countTileTotal(view: LibraryView): Int? =
    runCatching { library.count(countQuery(view.id, false)) }.getOrNull()

internal suspend fun LibraryViewModel.loadTileLatest(view: LibraryView): List<ItemSummary> =
    runCatching { library.latest(view.id) }.getOrNull() ?: emptyList()
