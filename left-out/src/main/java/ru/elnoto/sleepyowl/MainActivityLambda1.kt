/*
 * Implements one two-argument function whose body is picked by the id byte: composable content
 * wrappers, measure policies, a scroll step, slot-table cleanup and a layer draw step. Composable
 * cases take the composer and changed flags from the two call arguments, then either run their
 * content or skip to the end of the current group. Measure cases take a subcompose scope and
 * constraints instead. Case 3 builds a new instance with id 2 to hand its content a
 * box-with-constraints scope, so those two ids work as a pair. Captured values are cast per case,
 * so each id must be paired with values of the types its case expects.
 */
package ru.elnoto.sleepyowl

import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.internal.throwIllegalArgumentException
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.layout.LazyLayoutItemContentFactory
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.foundation.lazy.layout.SkippableItem
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasurePolicy
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasureScopeImpl
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder
import androidx.compose.runtime.ComposeNodeLifecycleCallback
import androidx.compose.runtime.Composer
import androidx.compose.runtime.composeImmediateRuntimeError
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.GapRememberObserverHolder
import androidx.compose.runtime.RecomposeScopeImpl
import androidx.compose.runtime.`Recomposer$$ExternalSyntheticLambda0`
import androidx.compose.runtime.ReusableGapRememberObserverHolder
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.composer.gapbuffer.SlotWriter
import androidx.compose.runtime.composer.gapbuffer.changelist.Operation
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.RememberEventDispatcher
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutNodeSubcompositionsState.NodeState
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.node.requireOwner
import androidx.compose.ui.node.NodeCoordinator
import androidx.compose.ui.node.`NodeCoordinator$$ExternalSyntheticLambda2`
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import coil3.request.AndroidRequestService

import kotlin.jvm.internal.Ref
import kotlin.text.FavoritesScreen
import kotlin.uuid.HomeScreen

import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.AnchoredScroll
import ru.elnoto.sleepyowl.ui.components.FormatBadge
import ru.elnoto.sleepyowl.ui.details.DetailsModel
import ru.elnoto.sleepyowl.ui.details.Meta
import ru.elnoto.sleepyowl.ui.favorites.FavoritesViewModel
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.ForgetMissing
import ru.elnoto.sleepyowl.ui.home.HomeViewModel
import ru.elnoto.sleepyowl.ui.library.LibraryScreen
import ru.elnoto.sleepyowl.ui.library.LibraryViewModel
import ru.elnoto.sleepyowl.ui.player.PanelChips
import ru.elnoto.sleepyowl.ui.search.SearchScreen
import ru.elnoto.sleepyowl.ui.search.SearchViewModel
import ru.elnoto.sleepyowl.ui.settings.InfoLine
import ru.elnoto.sleepyowl.ui.shell.Logo

/**
 * Shared body of several two-argument lambdas: [id] selects the body,
 * [first] and [second] hold the captured values.
 */
class MainActivityLambda1(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val id: Byte,
) : Function2<Any?, Any?, Any?> {

    // The int argument is not used.
    constructor(id: Byte, ignored: Int, first: Any?, second: Any?) : this(first, second, id)

    /**
     * p1 and p2 are the call-time values and first and second the captured ones. A mismatched cast
     * in the chosen case throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Ids 0 to 21 each have their own case. Any other byte value, including negative ones,
        // falls through to the Logo call at the end.
        return when (id.toInt()) {
            0 -> {
                val composer = p1 as GapComposer
                val flags = p2 as Int
                // The composer decides whether this call must run from the low bit and from
                // whether the two low bits equal 2. When it may skip, the group is jumped over and
                // the captured list is never read.
                if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
                    (first as MainActivity).Navigation(second as SnapshotStateList<Screen>, composer, 6)
                } else {
                    // Skipping moves past the group this call would have written, so the slot
                    // table stays aligned.
                    composer.skipToGroupEnd()
                }
                Unit
            }
            1 -> {
                // ref.element is the total already scrolled. Each call receives a new target total
                // and scrolls only the difference.
                val ref = first as Ref.FloatRef
                val scope = second as ScrollScope
                val value = p1 as Float
                val element = ref.element
                // The stored total grows by what scrollBy reports as consumed, not by the amount
                // requested. Example: total 10 and target 25 ask for 15. If only 5 is consumed the
                // total becomes 15, so the next call asks for the remaining distance again.
                ref.element = scope.scrollBy(value - element) + element
                Unit
            }
            2 -> {
                val composer = p1 as GapComposer
                val flags = p2 as Int
                // Same run-or-skip test as case 0. When it runs, the captured content is invoked
                // with the captured scope and zero flags.
                if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
                    (first as ComposableLambdaImpl).invoke(second as BoxWithConstraintsScopeImpl, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            3 -> {
                val policy = first as MeasurePolicy
                val content = second as ComposableLambdaImpl
                val subcomposeMeasureScope = p1 as SubcomposeMeasureScope
                val constraints = p2 as Constraints
                val scopeImpl = BoxWithConstraintsScopeImpl(subcomposeMeasureScope, constraints)
                // The content is wrapped in an id 2 instance, so it is invoked with this scope,
                // which carries the incoming constraints.
                val lambda = MainActivityLambda1(content, scopeImpl, 2.toByte())
                with(policy) {
                    // Content is subcomposed under the single slot id Unit. The captured policy
                    // then measures the resulting measurables with the same constraints, and its
                    // result is what this case returns.
                    subcomposeMeasureScope.measure(
                        subcomposeMeasureScope.subcompose(Unit, ComposableLambdaImpl(-431986394, true, lambda)),
                        constraints
                    )
                }
            }
            4 -> {
                val cells = first as GridCells
                val horizontal = second as Arrangement.Horizontal
                val density = p1 as Density
                val constraints = p2 as Constraints
                // An infinite max width can't be split into cells, so an unbounded parent is
                // rejected with IllegalArgumentException.
                if (constraints.maxWidth == Int.MAX_VALUE) {
                    throwIllegalArgumentException("LazyVerticalGrid's width should be bound by parent.")
                }
                val maxWidth = constraints.maxWidth
                val sizes = with(cells) {
                    // Spacing is rounded to whole pixels before the cell policy divides maxWidth
                    // into sizes.
                    density.calculateCrossAxisCellSizes(maxWidth, density.roundToPx(horizontal.spacing))
                }.toIntArray()
                val positions = IntArray(sizes.size)
                with(horizontal) {
                    // arrange fills positions in place from the sizes, always left to right here
                    // whatever the real layout direction is. Example: sizes [100, 100, 100] in 300
                    // px with a start arrangement and no spacing give [0, 100, 200].
                    density.arrange(maxWidth, sizes, LayoutDirection.Ltr, positions)
                }
                // The sizes and their matching positions are returned together in one object.
                AndroidRequestService(sizes, positions, 3.toByte())
            }
            5 -> {
                val composer = p1 as GapComposer
                val flags = p2 as Int
                if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
                    val lazyLayoutItemContentFactory = first as LazyLayoutItemContentFactory
                    val cachedItemContent = second as LazyLayoutItemContentFactory.CachedItemContent
                    val lazyLayoutItemProvider =
                        lazyLayoutItemContentFactory.itemProvider.invoke() as LazyLayoutItemProvider
                    // The cached index can go stale when items move, so it is checked against both
                    // the item count and the key stored at that index.
                    var index = cachedItemContent.index
                    val key = cachedItemContent.key
                    if (index >= lazyLayoutItemProvider.itemCount || lazyLayoutItemProvider.getKey(index) != key) {
                        // When the lookup yields -1 the cache keeps its old index. Example: cached
                        // index 5 with key k and a list now 4 long gives 5 >= 4, so k is looked
                        // up. If k is found at 2, the cache becomes 2.
                        index = lazyLayoutItemProvider.getIndex(key)
                        if (index != -1) {
                            cachedItemContent.index = index
                        }
                    }
                    // A found item is composed inside one replace group. Otherwise an empty group
                    // with a different key is opened and closed, so the slot table records which
                    // branch ran.
                    if (index != -1) {
                        composer.startReplaceGroup(-1664741271)
                        SkippableItem(
                            lazyLayoutItemProvider,
                            lazyLayoutItemContentFactory.saveableStateHolder,
                            index,
                            cachedItemContent.key,
                            composer,
                            0
                        )
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1664505826)
                        composer.end(false)
                    }
                    // The remembered callback is rebuilt whenever the cached content instance
                    // changes or nothing was remembered yet, so it never holds an older instance.
                    val changedInstance = composer.changedInstance(cachedItemContent)
                    var rememberedValue = composer.rememberedValue()
                    if (changedInstance || rememberedValue === Composer.Empty) {
                        rememberedValue = `Recomposer$$ExternalSyntheticLambda0`(cachedItemContent, 12.toByte())
                        composer.updateRememberedValue(rememberedValue)
                    }
                    // The effect is keyed on the item key, so it is disposed and restarted when
                    // the key changes.
                    Updater.DisposableEffect(key, rememberedValue as Function1<Any?, Any?>, composer)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            6 -> {
                val factory = first as LazyLayoutItemContentFactory
                val policy = second as LazyLayoutMeasurePolicy
                val scope = p1 as SubcomposeMeasureScope
                val constraints = p2 as Constraints
                with(policy) {
                    // Pairs the content factory with the subcompose scope so the lazy policy can
                    // compose items through the factory. The policy's result is returned.
                    LazyLayoutMeasureScopeImpl(factory, scope).measure(constraints)
                }
            }
            7 -> {
                val composer = p1 as GapComposer
                val flags = p2 as Int
                if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
                    (first as ComposableLambdaImpl).invoke(second as LazySaveableStateHolder, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            8 -> {
                val dispatcher = first as RememberEventDispatcher
                val writer = second as SlotWriter
                val index = p1 as Int
                // The value p2 stored at slot index p1 is sorted by type. Lifecycle callbacks are
                // only queued on leaving, and reusable holders stay in the slot untouched. Plain
                // holders and recompose scopes are first removed from the slot, then forgotten or
                // released. Any other value is ignored.
                if (p2 is ComposeNodeLifecycleCallback) {
                    dispatcher.leaving.add(p2)
                } else if (p2 !is ReusableGapRememberObserverHolder) {
                    if (p2 is GapRememberObserverHolder) {
                        Updater.removeData(writer, index, p2)
                        dispatcher.forgetting(p2)
                    } else if (p2 is RecomposeScopeImpl) {
                        Updater.removeData(writer, index, p2)
                        p2.release()
                    }
                }
                Unit
            }
            9 -> {
                val state = first as NodeState
                val function = second as Function2<Any?, Any?, Any?>
                val composer = p1 as GapComposer
                val flags = p2 as Int
                if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
                    // activeState decides both the reuse key of the group and whether the content
                    // runs.
                    val active = state.activeState.value as Boolean
                    composer.startReusableGroup(active)
                    // The changed result is computed on both paths but used only when inactive.
                    val changed = composer.changed(active)
                    if (active) {
                        function.invoke(composer, 0)
                    } else {
                        // Deactivating requires that no nodes were emitted in this group yet;
                        // otherwise composition fails at once.
                        if (composer.groupNodeCount != 0) {
                            composeImmediateRuntimeError("No nodes can be emitted before calling deactivateToEndGroup")
                        }
                        // While inserting there is no old group to deactivate, so the inactive
                        // case writes nothing.
                        if (!composer.inserting) {
                            if (!changed) {
                                composer.skipReaderToGroupEnd()
                            } else {
                                // The group range is captured before the reader moves. This lets a
                                // deactivate operation be queued and every pending invalidation
                                // inside that range be dropped.
                                val reader = composer.reader
                                val currentGroup = reader.currentGroup
                                val currentEnd = reader.currentEnd
                                val changeListWriter = composer.changeListWriter
                                changeListWriter.realizeOperationLocation(false)
                                changeListWriter.changeList.operations.pushOp(Operation.DeactivateCurrentGroup)
                                Updater.removeRange(composer.invalidations, currentGroup, currentEnd)
                                composer.reader.skipToGroupEnd()
                            }
                        }
                    }
                    // Reuse mode ends once the reader sits directly inside the group that started
                    // it.
                    if (composer.reusing && composer.reader.parent == composer.reusingGroup) {
                        composer.reusingGroup = -1
                        composer.reusing = false
                    }
                    // Closes the group opened by startReusableGroup on both the active and
                    // inactive paths.
                    composer.end(false)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            10 -> {
                val nodeCoordinator = first as NodeCoordinator
                val drawBlock = second as `NodeCoordinator$$ExternalSyntheticLambda2`
                val canvas = p1 as Canvas
                val graphicsLayer = p2 as GraphicsLayer
                val layoutNode = nodeCoordinator.layoutNode
                if (layoutNode.isPlaced) {
                    // The draw block is run with no arguments, so the canvas and parent layer
                    // reach it only through these fields.
                    nodeCoordinator.drawBlockCanvas = canvas
                    nodeCoordinator.drawBlockParentLayer = graphicsLayer
                    val snapshotObserver = (layoutNode.requireOwner() as AndroidComposeView).snapshotObserver
                    val onCommitAffectingLayer = NodeCoordinator.onCommitAffectingLayer
                    // Snapshot state read during drawing is recorded against this coordinator, so
                    // a later change to it triggers onCommitAffectingLayer.
                    snapshotObserver.observer.observeReads(nodeCoordinator, onCommitAffectingLayer, drawBlock)
                    nodeCoordinator.lastLayerDrawingWasSkipped = false
                } else {
                    // An unplaced node draws nothing, and the skip is recorded.
                    nodeCoordinator.lastLayerDrawingWasSkipped = true
                }
                Unit
            }
            // Calls Navigation again with the captured activity and list, ignores p2, and passes
            // flags from Updater.updateChangedFlags(7).
            11 -> {
                (first as MainActivity).Navigation(
                    second as MutableList<Screen>,
                    p1 as GapComposer,
                    Updater.updateChangedFlags(7)
                )
                Unit
            }
            12 -> {
                // Cases 12 through 21 and the final branch share one form. Captured values and the
                // composer are forwarded to a single composable, p2 is never read, and flags come
                // from Updater.updateChangedFlags.
                FormatBadge(first as String, second as Modifier, p1 as GapComposer, Updater.updateChangedFlags(1))
                Unit
            }
            13 -> {
                val composer = p1 as GapComposer
                val flags = p2 as Int
                if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
                    (first as ComposableLambdaImpl).invoke(second as AnchoredScroll, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            14 -> {
                // Meta gets updateChangedFlags(49), like Logo. InfoLine and Navigation get 7, and
                // the other forwarding cases get 1.
                Meta(first as DetailsModel, second as Modifier, p1 as GapComposer, Updater.updateChangedFlags(49))
                Unit
            }
            15 -> {
                FavoritesScreen(
                    first as Function1<Any?, Unit>,
                    second as FavoritesViewModel,
                    p1 as GapComposer,
                    Updater.updateChangedFlags(1)
                )
                Unit
            }
            16 -> {
                ForgetMissing(
                    first as ScreenFocus,
                    second as LinkedHashSet<*>,
                    p1 as GapComposer,
                    Updater.updateChangedFlags(1)
                )
                Unit
            }
            17 -> {
                HomeScreen(
                    first as Function1<Any?, Unit>,
                    second as HomeViewModel,
                    p1 as GapComposer,
                    Updater.updateChangedFlags(1)
                )
                Unit
            }
            18 -> {
                LibraryScreen(
                    first as Function1<Any?, Unit>,
                    second as LibraryViewModel,
                    p1 as GapComposer,
                    Updater.updateChangedFlags(1)
                )
                Unit
            }
            19 -> {
                PanelChips(
                    first as ArrayList<*>,
                    second as Function1<Any?, Unit>,
                    p1 as GapComposer,
                    Updater.updateChangedFlags(1)
                )
                Unit
            }
            20 -> {
                SearchScreen(
                    first as Function1<Any?, Unit>,
                    second as SearchViewModel,
                    p1 as GapComposer,
                    Updater.updateChangedFlags(1)
                )
                Unit
            }
            21 -> {
                InfoLine(first as String, second as String, p1 as GapComposer, Updater.updateChangedFlags(7))
                Unit
            }
            else -> {
                // Because this branch catches every remaining id, an unassigned id reaches Logo
                // and throws ClassCastException unless first is a State and second a Modifier.
                Logo(first as State<*>, second as Modifier, p1 as GapComposer, Updater.updateChangedFlags(49))
                Unit
            }
        }
    }
}
