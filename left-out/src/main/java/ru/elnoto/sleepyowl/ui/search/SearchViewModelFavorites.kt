/*
 * Builds a favorite match for every view in the favorites model's library, one child coroutine per
 * view, and returns the results in view order.
 */
package ru.elnoto.sleepyowl.ui.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import ru.elnoto.sleepyowl.ui.favorites.FavoritesViewModel

internal suspend fun CoroutineScope.loadFavoriteViews(model: FavoritesViewModel): List<FavoriteMatch> = model.library.views().map { view ->
    async { view.favoriteMatch(model) }
}.awaitAll()
