/*
 * Fills lazy grids and lists for several screens from one function object whose five fields are
 * reused differently per classId: 0 lays out the search grid, 2 a list of tiles, 3 the favorites
 * grid, and every other value a season-by-season episode list, while 1 ignores its argument and
 * returns a new object built from its fields. The secondary constructors place their arguments
 * into the shared fields and invoke casts them back by classId, so a constructor and its branch
 * must agree on which field holds what. Each content branch registers headers before rows, and
 * lazy content shows items in the order they are registered.
 */
@file:Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.elnoto.sleepyowl.ui.search

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.grid.LazyGridIntervalContent
import androidx.compose.runtime.`ComposerKt$$ExternalSyntheticLambda0`
import androidx.compose.runtime.`MovableContentKt$$ExternalSyntheticLambda0`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.`SaversKt$$ExternalSyntheticLambda9`
import androidx.navigation3.runtime.`DecoratedNavEntriesKt$PrepareBackStack$lambda$2$0$0$$inlined$onDispose$1`
import ru.elnoto.sleepyowl.AppModuleLambda0
import ru.elnoto.sleepyowl.MainActivityLambda17
import ru.elnoto.sleepyowl.ui.components.AnchoredScroll
import ru.elnoto.sleepyowl.ui.components.fullItem
import ru.elnoto.sleepyowl.ui.details.DetailsScreenKtCastItems
import ru.elnoto.sleepyowl.ui.favorites.FavoritesScreenComposableSingletons
import ru.elnoto.sleepyowl.ui.favorites.FavoritesState
import ru.elnoto.sleepyowl.ui.favorites.FavoritesViewModel
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.home.HomeScreenLambda9
import ru.elnoto.sleepyowl.ui.library.LibraryScreenKtTilesItems
import ru.elnoto.sleepyowl.ui.series.SeriesModel
import ru.elnoto.sleepyowl.ui.series.SeriesScreenKtEpisodeRowItemsIndexed
import ru.elnoto.sleepyowl.ui.series.SeriesTrayItemLookup
import ru.elnoto.sleepyowl.ui.series.SeriesTrayLambda3

// Shared builder for several lazy grids and lists; classId picks which one is built.
class SearchScreenLambda21(
    val source: Any?,
    val focus: Any?,
    val callback: Any?,
    val anchor: Any?,
    val owner: Any?,
    val classId: Byte
) : (Any?) -> Any? {

    /**
     * Builds classId 2: the list goes to source, index to anchor and the requester to owner, which
     * is where branch 2 of invoke reads them back.
     */
    constructor(
        list: List<*>,
        index: Int?,
        requester: FocusRequester,
        onSelect: Function1<*, *>,
        focus: ScreenFocus
    ) : this(list, focus, onSelect, index, requester, 2)

    /**
     * Builds classId 3: the favorites state is stored in source and the scroll in anchor, the
     * reverse of the parameter order, matching what branch 3 reads.
     */
    constructor(
        scroll: AnchoredScroll,
        state: MutableState<*>,
        model: FavoritesViewModel,
        focus: ScreenFocus,
        open: Function1<*, *>
    ) : this(state, focus, open, scroll, model, 3)

    /**
     * Builds classId 4, which reaches the else branch; currentKey may be null and is passed
     * unchanged to every episode row.
     */
    constructor(
        model: SeriesModel,
        onSelect: Function1<*, *>,
        focus: ScreenFocus,
        currentKey: String?,
        onFocus: Function1<*, *>
    ) : this(model, focus, onSelect, currentKey, onFocus, 4)

    /**
     * Each branch casts the fields back to the types its constructor stored, so a branch reached
     * with fields set up for another classId can fail at those casts; arg is the lazy content
     * scope for every branch except 1.
     */
    override fun invoke(arg: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val state = source as SearchState
                val screenFocus = focus as ScreenFocus
                val open = callback as (String) -> Unit
                val scroll = anchor as AnchoredScroll
                val search = owner as SearchViewModel
                val grid = arg as LazyGridIntervalContent
                val results = state.results
                val recentItems = state.recentItems
                // A null results list selects the recent-history layout, where each block appears
                // only if its list is non-empty; an empty but non-null list still takes the
                // results path.
                if (results == null) {
                    if (state.recentQueries.isNotEmpty()) {
                        val recentQueries = MainActivityLambda17(scroll, state, search, screenFocus, 7)
                        fullItem(grid, "recent-q", "label", ComposableLambdaImpl(265458985, true, recentQueries))
                    }
                    if (recentItems.isNotEmpty()) {
                        fullItem(grid, "recent-label", "label", SearchScreenComposableSingletons.recentLabel)
                        posters(grid, recentItems, screenFocus, open, scroll)
                    }
                } else {
                    val found = HomeScreenLambda9(state, results, scroll, 10)
                    fullItem(grid, "found", "label", ComposableLambdaImpl(-50250189, true, found))
                    // The "none" text appears only once searching is false, so a search still in
                    // progress with zero groups shows just the "found" label.
                    if (results.isEmpty() && !state.searching) {
                        val none = `ComposerKt$$ExternalSyntheticLambda0`(state, 16)
                        fullItem(grid, "none", "text", ComposableLambdaImpl(-2115982843, true, none))
                    }
                    // Each group adds a header keyed by group.key, then its posters, then its
                    // people; group keys must stay unique and distinct from the fixed keys above,
                    // since lazy grids reject duplicate keys.
                    for (group in results) {
                        val key = group.key
                        val header = `ComposerKt$$ExternalSyntheticLambda0`(group, 17)
                        fullItem(grid, key, "group", ComposableLambdaImpl(314065877, true, header))
                        posters(grid, group.posters, screenFocus, open, scroll)
                        val people = group.people
                        val personKey = SeriesTrayLambda3(7)
                        val personType = SeriesTrayLambda3(8)
                        val size = people.size
                        val keys = SeriesTrayItemLookup(personKey, people, 19)
                        val types = SeriesTrayItemLookup(personType, people, 20)
                        // classId 2 routes each person to the person-card branch of
                        // SearchScreenPostersItems, which casts elements to PersonCardModel.
                        val cards = SearchScreenPostersItems(people, open, scroll, screenFocus, 2)
                        grid.`items$1`(size, keys, types, ComposableLambdaImpl(-1117249557, true, cards))
                    }
                }
                return Unit
            }
            1 -> {
                val firstSet = focus as Set<*>
                val secondSet = callback as Set<*>
                val firstState = anchor as MutableState<*>
                val secondState = owner as MutableState<*>
                // arg is not used; source, both sets and both states are wrapped in a new object
                // that is returned, so the caller gets that object rather than Unit.
                return `DecoratedNavEntriesKt$PrepareBackStack$lambda$2$0$0$$inlined$onDispose$1`(
                    source, firstSet, secondSet, firstState, secondState
                )
            }
            2 -> {
                val entries = source as List<*>
                val index = anchor as Int?
                val requester = owner as FocusRequester
                val onSelect = callback as Function1<*, *>
                val screenFocus = focus as ScreenFocus
                val lazyList = arg as LazyListIntervalContent
                val keyOf = AppModuleLambda0(17)
                val size = entries.size
                val keys = SeriesTrayItemLookup(keyOf, entries, 6)
                // Keys, content types and tiles are all built over the same entries list, so an
                // index refers to the same element in each.
                val types = DetailsScreenKtCastItems(entries, 1)
                val tiles = LibraryScreenKtTilesItems(entries, index, requester, onSelect, screenFocus, 1)
                lazyList.items(size, keys, types, ComposableLambdaImpl(802480018, true, tiles))
                return Unit
            }
            3 -> {
                val scroll = anchor as AnchoredScroll
                val state = source as MutableState<*>
                val model = owner as FavoritesViewModel
                val screenFocus = focus as ScreenFocus
                val open = callback as Function1<*, *>
                val grid = arg as LazyGridIntervalContent
                val header = MainActivityLambda17(scroll, state, model, screenFocus, 2)
                fullItem(grid, "header", "header", ComposableLambdaImpl(506872722, true, header))
                // The empty text is added after the header, and the items call below still runs
                // with size 0.
                if ((state.value as FavoritesState).items.isEmpty()) {
                    fullItem(grid, "empty", "text", FavoritesScreenComposableSingletons.emptyText)
                }
                val items = (state.value as FavoritesState).items
                val keyOf = AppModuleLambda0(21)
                val typeOf = AppModuleLambda0(22)
                val size = items.size
                val keys = SeriesTrayItemLookup(keyOf, items, 7)
                val types = SeriesTrayItemLookup(typeOf, items, 8)
                val tiles = LibraryScreenKtTilesItems(items, model, open, scroll, screenFocus, 2)
                grid.`items$1`(size, keys, types, ComposableLambdaImpl(-1117249557, true, tiles))
                return Unit
            }
            else -> {
                val model = source as SeriesModel
                val onSelect = callback as Function1<*, *>
                val screenFocus = focus as ScreenFocus
                val currentKey = anchor as String?
                val onFocus = owner as Function1<*, *>
                val lazyList = arg as LazyListIntervalContent
                for (season in model.seasons) {
                    // Divider keys are "div/" plus the season key, so two seasons sharing a key
                    // would produce duplicate keys.
                    val dividerKey = "div/" + season.key
                    val divider = `MovableContentKt$$ExternalSyntheticLambda0`(season, 8)
                    lazyList.item(dividerKey, "divider", ComposableLambdaImpl(1644737595, true, divider))
                    val episodes = model.episodes
                    val first = season.first
                    // Seasons index into one flat episode list: with first = 10 and count = 8 the
                    // season gets episodes 10 through 17; first + count beyond episodes.size
                    // throws IndexOutOfBoundsException, and the sublist is a view backed by
                    // model.episodes.
                    val seasonEpisodes = episodes.subList(first, season.count + first)
                    val keyOf = `SaversKt$$ExternalSyntheticLambda9`(24)
                    val size = seasonEpisodes.size
                    val keys = SeriesTrayItemLookup(keyOf, seasonEpisodes, 23)
                    val types = DetailsScreenKtCastItems(seasonEpisodes, 2)
                    val rows = SeriesScreenKtEpisodeRowItemsIndexed(
                        seasonEpisodes, season, onSelect, screenFocus, currentKey, onFocus
                    )
                    lazyList.items(size, keys, types, ComposableLambdaImpl(2039820996, true, rows))
                }
                return Unit
            }
        }
    }
}
