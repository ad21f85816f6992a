/*
 * Supplies the scrollable body for two screens as one composable content lambda that takes the
 * AnchoredScroll: the details column (hero, optional cast, optional similar row) and the favorites
 * grid. Each constructor fixes classId and stores its model in target and vm, along with the
 * shared state, focus and onOpen callback; invoke casts them back according to classId. Both
 * branches tie their viewport to the same AnchoredScroll, so the anchored rows and the viewport
 * scroll together. Both also cache the content lambda they pass on in the composer's remembered
 * slot and rebuild it only when a captured input changes.
 */
package ru.elnoto.sleepyowl.ui.details

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.lifecycle.ViewModel
import kotlin.UnsignedKt
import kotlin.io.CloseableKt
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3
import okhttp3.`OkHttpClient$$ExternalSyntheticBUOutline0`
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.AnchoredScroll
import ru.elnoto.sleepyowl.ui.components.GridKt
import ru.elnoto.sleepyowl.ui.components.ScrollingKt
import ru.elnoto.sleepyowl.ui.favorites.FavoritesViewModel
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.home.HomeScreenLambda5
import ru.elnoto.sleepyowl.ui.search.SearchScreenLambda21

/** Scrollable content of the details column (hero, cast, similar) and of the favorites grid; classId selects which. */
class DetailsScreenLambda8 : Function3<AnchoredScroll, GapComposer, Int, Unit> {
    /**
     * Only ever 0 (details) or 1 (favorites), fixed by whichever constructor was used.
     */
    val classId: Byte
    /**
     * A DetailsModel when classId is 0 and a LazyGridState when it is 1. vm pairs the same way
     * with DetailsViewModel or FavoritesViewModel.
     */
    val target: Any
    val vm: ViewModel
    /**
     * In the details branch this holds DetailsState and is read on every invocation, so the hero
     * and the similar row see the latest value.
     */
    val state: MutableState<*>
    val focus: ScreenFocus
    val onOpen: (Screen) -> Unit

    constructor(
        gridState: LazyGridState,
        vm: FavoritesViewModel,
        state: MutableState<*>,
        focus: ScreenFocus,
        onOpen: (Screen) -> Unit,
    ) {
        classId = 1
        target = gridState
        this.vm = vm
        this.state = state
        this.focus = focus
        this.onOpen = onOpen
    }

    constructor(
        item: DetailsModel,
        focus: ScreenFocus,
        vm: DetailsViewModel,
        onOpen: (Screen) -> Unit,
        state: MutableState<*>,
    ) {
        classId = 0
        target = item
        this.focus = focus
        this.vm = vm
        this.onOpen = onOpen
        this.state = state
    }

    override fun invoke(
        scroll: AnchoredScroll,
        composer: GapComposer,
        changed: Int
    ) {
        val empty = Composer.Companion.Empty
        var dirty = changed
        if ((dirty and 6) == 0) {
            // When the caller passed no scroll bits (changed and 6 equal 0), the composer is asked
            // directly: 4 marks scroll as changed and 2 as unchanged. With changed 0 and a new
            // scroll, dirty becomes 4.
            dirty = dirty or if (composer.changed(scroll)) 4 else 2
        }
        // If shouldExecute refuses, skipToGroupEnd keeps the previously emitted content instead of
        // recomposing it.
        if (composer.shouldExecute(dirty and 1, (dirty and 0x13) != 18)) {
            when (classId.toInt()) {
                0 -> {
                    val item = target as DetailsModel
                    val detailsVm = vm as DetailsViewModel
                    // The column fills the viewport, scrolls vertically with the anchored
                    // ScrollState and gets a bottom padding of 200.
                    val modifier = OffsetKt.`padding_qDBjuR0$default`(
                            ImageKt.`verticalScroll$default`(
                                    ScrollingKt.anchorViewport(SizeKt.FillWholeMaxSize, scroll),
                                    scroll.scroll as ScrollState),
                            0.0f, 0.0f, 0.0f, 200.0f, 7)
                    val measurePolicy = ColumnKt.columnMeasurePolicy(OffsetKt.Top, Alignment.Companion.Start, composer, 0)
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = UnsignedKt.materializeModifier(composer, modifier)
                    // Emits the column layout node inline
                    composer.startReusableNode()
                    // A fresh composition creates the LayoutNode. On recomposition the existing
                    // node is reused and only the properties set below are updated.
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    // The modifier is set last, after reconcile_impl. It was materialized with the
                    // composer's local scope, which was read before the node started.
                    Updater.set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                    Updater.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, keyHash, ComposeUiNode.Companion.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                    val details = state.value as DetailsState
                    val heroModifier = ScrollingKt.anchoredRow(Modifier, scroll)
                    DetailsScreenKt.Hero(item, details, focus, detailsVm, onOpen, heroModifier, composer, 0x1000)
                    // Each branch opens a replace group with its own key, even when it emits
                    // nothing. This way, switching between an empty and a non-empty cast or
                    // similar list replaces only that group and does not shift the slots that
                    // follow.
                    if (item.cast.isNotEmpty()) {
                        composer.startReplaceGroup(-1021798208)
                        DetailsScreenKt.Cast(item, focus, onOpen, ScrollingKt.anchoredRow(Modifier, scroll), composer, 0)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1610918597)
                        composer.end(false)
                    }
                    if ((state.value as DetailsState).similar.isNotEmpty()) {
                        composer.startReplaceGroup(-1610858023)
                        val rowModifier = OffsetKt.`padding_qDBjuR0$default`(
                                ScrollingKt.anchoredRow(Modifier, scroll), 0.0f, 6.0f, 0.0f, 0.0f, 13)
                        // The remembered row content captures state, view model, onOpen and focus.
                        // A change in any of them rebuilds it; otherwise the cached instance is
                        // reused across recompositions.
                        val invalid = composer.changed(state) or composer.changedInstance(detailsVm) or
                                composer.changed(onOpen) or composer.changed(focus)
                        var rowContent = composer.rememberedValue()
                        if (invalid || rowContent === empty) {
                            rowContent = HomeScreenLambda5(state, detailsVm, onOpen, focus)
                            composer.updateRememberedValue(rowContent)
                        }
                        @Suppress("UNCHECKED_CAST")
                        GridKt.ContentRow("Похожие", null, rowModifier,
                                rowContent as Function1<Any?, Unit>, composer, 54)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1610487077)
                        composer.end(false)
                    }
                    // Closes the column node opened by startReusableNode.
                    composer.end(true)
                }
                else -> {
                    val gridState = target as LazyGridState
                    val favoritesVm = vm as FavoritesViewModel
                    val cells = GridCells.FixedSize()
                    val modifier = ScrollingKt.anchorViewport(SizeKt.FillWholeMaxSize, scroll)
                    // Grid padding is 60 on each side, 44 on top and 200 at the bottom, with a
                    // spacing of 14 between cells.
                    val contentPadding = PaddingValuesImpl(60.0f, 44.0f, 60.0f, 200.0f)
                    val spacing = Arrangement.SpacedAligned(14.0f, true,
                            `OkHttpClient$$ExternalSyntheticBUOutline0`(3.toByte()))
                    // Unlike the details branch, the grid content also captures scroll, so dirty
                    // bits of 4 (scroll changed, per the check above) force a rebuild. With dirty
                    // at 2, the cached lambda survives if nothing else changed.
                    val invalid = ((dirty and 0xe) == 4) or composer.changed(state) or
                            composer.changedInstance(favoritesVm) or composer.changed(focus) or
                            composer.changed(onOpen)
                    var gridContent = composer.rememberedValue()
                    if (invalid || gridContent === empty) {
                        val content = SearchScreenLambda21(scroll, state, favoritesVm, focus, onOpen)
                        composer.updateRememberedValue(content)
                        gridContent = content
                    }
                    @Suppress("UNCHECKED_CAST")
                    CloseableKt.LazyVerticalGrid(cells, modifier, gridState, contentPadding, null, spacing, null,
                            false, null, gridContent as Function1<Any?, Unit>, composer, 1572864, 944)
                }
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
