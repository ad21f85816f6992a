/*
 * Builds lazy-list contents and small callbacks for the home, details, library and series screens,
 * plus a prefetch size collector and a key-tracking step. The three list builders (home row,
 * similar titles and library tiles) follow one pattern. Each wraps its list in per-index key and
 * content-type lookups, wraps an item-content object in a ComposableLambdaImpl, and registers size
 * items with the LazyListIntervalContent it receives. Each constructor places its arguments into
 * the four generic slots in the order that the matching branch of invoke casts them back, so a
 * constructor and its branch must change together. Only the key-tracking branch returns something
 * other than Unit.
 */
package ru.elnoto.sleepyowl.ui.home

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridMeasureResult
import androidx.compose.foundation.lazy.layout.PrefetchHandleProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.focus.FocusOwner
import androidx.compose.ui.unit.IntSize
import androidx.navigation3.runtime.`DecoratedNavEntriesKt$decorateEntry$lambda$1$0$0$$inlined$onDispose$1`
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elnoto.sleepyowl.AppModuleLambda
import ru.elnoto.sleepyowl.ui.details.DetailsState
import ru.elnoto.sleepyowl.ui.details.DetailsViewModel
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.library.LibraryState
import ru.elnoto.sleepyowl.ui.library.LibraryTilesItemsLambda
import ru.elnoto.sleepyowl.ui.library.LibraryViewModel
import ru.elnoto.sleepyowl.ui.series.SeriesModel
import ru.elnoto.sleepyowl.ui.series.SeriesPageMoveFocus
import ru.elnoto.sleepyowl.ui.series.SeriesTrayIndexedLambda
import ru.elnoto.sleepyowl.ui.series.SeriesTrayLambda

// Several one-argument lambdas sharing one class; classId selects the body.
class HomeScreenLambda5 private constructor(
    val classId: Byte,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
) : (Any?) -> Any? {

    /**
     * Reorders the arguments to model, function, focus, state, which is the slot order branch 3
     * casts.
     */
    constructor(state: MutableState<*>, model: DetailsViewModel, function: Function1<*, *>, focus: ScreenFocus) :
        this(3.toByte(), model, function, focus, state)

    /**
     * Puts the state in the fourth slot, where branches 0 and 2 read it.
     */
    constructor(first: Any?, second: Any?, third: Any?, state: MutableState<*>, classId: Byte) :
        this(classId, first, second, third, state)

    /**
     * Puts focus in the third slot and keeps fourth in the fourth slot, matching branch 4 and the
     * last branch.
     */
    constructor(first: Any?, second: Any?, fourth: Any?, focus: ScreenFocus, classId: Byte) :
        this(classId, first, second, focus, fourth)

    /**
     * Fixes classId to 1 and fills the slots in order with sizes, ref, requests and result.
     */
    constructor(sizes: ArrayList<*>, ref: Ref.IntRef, requests: List<*>, index: Int, result: LazyGridMeasureResult) :
        this(1.toByte(), sizes, ref, requests, result)

    override fun invoke(p1: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val row = first as HomeRow
                val open = second as Function1<*, *>
                val focus = third as ScreenFocus
                val state = fourth as MutableState<*>
                val content = p1 as LazyListIntervalContent
                val items = row.items
                // The fixed selector objects are paired with the row's items to give a key and a
                // content type for any index.
                val keyOf = AppModuleLambda(26.toByte())
                val typeOf = AppModuleLambda(27.toByte())
                val size = items.size
                val key = SeriesTrayIndexedLambda(keyOf, items, 9.toByte())
                val contentType = SeriesTrayIndexedLambda(typeOf, items, 10.toByte())
                // The item-content object captures this items list, so a changed list reaches the
                // posters only when this builder runs again.
                val itemContent = HomeScreenItemsLambda(items, open, focus, state)
                content.items(size, key, contentType, ComposableLambdaImpl(802480018, true, itemContent))
                return Unit
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val sizes = first as MutableList<Int>?
                val ref = second as Ref.IntRef
                val requests = third as List<*>
                val result = fourth as LazyGridMeasureResult
                val request = p1 as PrefetchHandleProvider.HandleAndRequestImpl
                val precomposeHandle = request.precomposeHandle
                // Without a precompose handle, count is 0 and a 0 is still appended to sizes.
                val count = precomposeHandle?.placeablesCount ?: 0
                // Sum of the main-axis sizes of all precomposed placeables
                var total = 0
                for (index in 0 until count) {
                    val orientation = result.orientation
                    val handle = request.precomposeHandle
                    val placeableSize = handle?.getSize(index) ?: IntSize.Zero
                    // Only the main-axis dimension counts. With vertical orientation and
                    // placeables of height 100 and 40, total is 140 and the widths are ignored.
                    total += if (orientation == Orientation.Vertical) placeableSize.height else placeableSize.width
                }
                sizes?.add(total)
                // ref advances by one per call until it equals requests.size, then stays there.
                // With 3 requests and a start of 0, it goes 1, 2, 3 and holds at 3.
                if (ref.element != requests.size) {
                    ref.element++
                }
                return Unit
            }
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val keys = first as MutableSet<Any?>
                val otherKeys = third as Set<*>
                val state = fourth as MutableState<*>
                // The key is added before the handle is built. Adding a key that is already in the
                // set changes nothing.
                keys.add(second)
                // Returns an object built from the key set, the key, the other set and the state,
                // instead of Unit.
                return `DecoratedNavEntriesKt$decorateEntry$lambda$1$0$0$$inlined$onDispose$1`(
                    keys, second, otherKeys, state
                )
            }
            3 -> {
                val state = fourth as State<*>
                val model = first as DetailsViewModel
                val open = second as Function1<*, *>
                val focus = third as ScreenFocus
                val content = p1 as LazyListIntervalContent
                // similar is read from the state's current value each time this builder runs.
                val similar = (state.value as DetailsState).similar
                val keyOf = AppModuleLambda(15.toByte())
                val typeOf = AppModuleLambda(16.toByte())
                val size = similar.size
                val key = SeriesTrayIndexedLambda(keyOf, similar, 4.toByte())
                val contentType = SeriesTrayIndexedLambda(typeOf, similar, 5.toByte())
                val itemContent = HomeScreenItemsLambda(similar, model, open, focus)
                content.items(size, key, contentType, ComposableLambdaImpl(802480018, true, itemContent))
                return Unit
            }
            4 -> {
                val state = first as LibraryState
                val model = second as LibraryViewModel
                val owner = fourth as FocusOwner
                val focus = third as ScreenFocus
                val content = p1 as LazyListIntervalContent
                val tiles = state.tiles
                val keyOf = SeriesTrayLambda(3.toByte())
                val typeOf = SeriesTrayLambda(4.toByte())
                val size = tiles.size
                val key = SeriesTrayIndexedLambda(keyOf, tiles, 13.toByte())
                val contentType = SeriesTrayIndexedLambda(typeOf, tiles, 14.toByte())
                // Tile content also receives the whole LibraryState, the view model and the focus
                // owner.
                val itemContent = LibraryTilesItemsLambda(tiles, state, model, owner, focus, 0.toByte())
                content.items(size, key, contentType, ComposableLambdaImpl(802480018, true, itemContent))
                return Unit
            }
            else -> {
                val model = first as SeriesModel
                val listState = second as LazyListState
                val scope = fourth as CoroutineScope
                val focus = third as ScreenFocus
                // seasonIndex must be a valid seasons index, or the lookup throws. target is
                // checked with getOrNull, so a target outside episodes leaves focus unmoved.
                val seasonIndex = p1 as Int
                val target = model.seasons[seasonIndex].target
                val episode = model.episodes.getOrNull(target)
                if (episode != null) {
                    val key = episode.key
                    val rowIndex = episode.rowIndex
                    // Moving focus runs as a coroutine in the given scope, with the list state,
                    // the episode's row index, the focus and the episode key.
                    scope.launch(block = SeriesPageMoveFocus(listState, rowIndex, focus, key, null))
                }
                return Unit
            }
        }
    }
}
