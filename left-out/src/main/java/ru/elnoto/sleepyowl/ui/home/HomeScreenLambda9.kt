/*
 * Supplies composable bodies that take a composer and a changed bitmask and draw cards, rows and
 * whole screens across the home, details, search, series and settings screens. Two further bodies
 * set up a Compose view's composition. Most branches only cast their three stored values and
 * forward them, with the composer, to a single composable. These branches pass
 * Updater.updateChangedFlags of a fixed number and ignore the incoming bitmask. Branches 3, 7 and
 * 10 read the bitmask, may skip via skipToGroupEnd, and remember their effects or content so these
 * are rebuilt only when their inputs change. Constructors reorder their arguments into the three
 * slots to match how each branch casts them.
 */
package ru.elnoto.sleepyowl.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.lazy.LazyListStateKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusRestorerKt
import androidx.compose.ui.node.Owner
import androidx.compose.ui.platform.AndroidUriHandler
import androidx.compose.ui.platform.ComposeViewContext
import androidx.compose.ui.platform.CompositionLocalsKt
import androidx.compose.ui.platform.WrappedComposition
import androidx.compose.ui.platform.`WrappedComposition$setContent$1$2$1$1`
import androidx.compose.ui.unit.dp
import androidx.datastore.core.`SimpleActor$$ExternalSyntheticLambda0`
import androidx.lifecycle.ViewModel
import androidx.tracing.Trace
import kotlin.uuid.UuidKt
import okhttp3.`OkHttpClient$$ExternalSyntheticBUOutline0`
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.AnchoredScroll
import ru.elnoto.sleepyowl.ui.components.CardsKt
import ru.elnoto.sleepyowl.ui.components.FeaturedModel
import ru.elnoto.sleepyowl.ui.components.PosterModel
import ru.elnoto.sleepyowl.ui.components.ScrollingKt
import ru.elnoto.sleepyowl.ui.components.WideModel
import ru.elnoto.sleepyowl.ui.details.CastModel
import ru.elnoto.sleepyowl.ui.details.DetailsModel
import ru.elnoto.sleepyowl.ui.details.DetailsScreenKt
import ru.elnoto.sleepyowl.ui.details.DetailsViewModel
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.search.SearchGroup
import ru.elnoto.sleepyowl.ui.search.SearchScreenKt
import ru.elnoto.sleepyowl.ui.search.SearchState
import ru.elnoto.sleepyowl.ui.series.SeriesEpisode
import ru.elnoto.sleepyowl.ui.series.SeriesScreenKt
import ru.elnoto.sleepyowl.ui.series.SeriesViewModel
import ru.elnoto.sleepyowl.ui.settings.Component
import ru.elnoto.sleepyowl.ui.settings.SettingsScreenKt
import ru.elnoto.sleepyowl.ui.settings.SettingsViewModel

// Several composable (composer, changed) lambdas sharing one class; classId selects the body.
class HomeScreenLambda9 private constructor(
    val classId: Byte,
    val first: Any?,
    val second: Any?,
    val third: Any?,
) : (Any?, Any?) -> Any? {

    /**
     * Stores model, focus and function in that order, which is how branch 7 casts them.
     */
    constructor(model: DetailsModel, function: Function1<*, *>, focus: ScreenFocus) :
        this(7.toByte(), model, focus, function)

    constructor(first: Any?, second: Any?, third: Any?, index: Int, classId: Byte) :
        this(classId, first, second, third)

    /**
     * Puts the view model in the second slot and the function in the third, the order branches 9
     * and 12 read.
     */
    constructor(screen: Screen, function: Function1<*, *>, model: ViewModel, index: Int, classId: Byte) :
        this(classId, screen, model, function)

    constructor(first: Any?, second: Any?, third: Any?, classId: Byte) :
        this(classId, first, second, third)

    /**
     * p2 is the changed bitmask, and only branches 3, 7 and 10 read it.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // rememberedValue returns Composer.Empty before anything is stored, so comparing against
        // it detects the first composition.
        val policy = Composer.Empty
        val companion = Modifier
        when (classId.toInt()) {
            0 -> {
                val state = first as HomeState
                val focus = second as ScreenFocus
                val function = third as Function1<*, *>
                val composer = p1 as GapComposer
                // Forwards the home state, the focus and the callback to ContinueGrid unchanged.
                UuidKt.ContinueGrid(state, focus, function, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            1 -> {
                val modifier = first as Modifier
                val alignment = second as Alignment
                val content = third as ComposableLambdaImpl
                val composer = p1 as GapComposer
                // The box receives the modifier, the alignment and the stored content lambda
                // unchanged.
                OffsetKt.BoxWithConstraints(modifier, alignment, content, composer, Updater.updateChangedFlags(3079))
                return Unit
            }
            2 -> {
                val owner = first as Owner
                val handler = second as AndroidUriHandler
                val content = third as ComposableLambdaImpl
                val composer = p1 as GapComposer
                CompositionLocalsKt.ProvideCommonCompositionLocals(
                    owner, handler, content, composer,
                    Updater.updateChangedFlags(1)
                )
                return Unit
            }
            3 -> {
                val composition = first as WrappedComposition
                val context = second as ComposeViewContext
                val content = third as ComposableLambdaImpl
                val composer = p1 as GapComposer
                val changed = p2 as Int
                // changed = 2 gives the arguments 0 and false, and changed = 3 gives 1 and true.
                // When shouldExecute returns false, the group is skipped and nothing below runs.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val owner = composition.owner
                    // Each effect object is remembered and rebuilt only when the composition
                    // instance changes. The two effects differ only in their selector, 0 or 1.
                    val changedInstance = composer.changedInstance(composition)
                    var firstEffect = composer.rememberedValue()
                    if (changedInstance || firstEffect === policy) {
                        firstEffect = `WrappedComposition$setContent$1$2$1$1`(composition, null, 0.toByte())
                        composer.updateRememberedValue(firstEffect)
                    }
                    // Both effects are keyed on the owner, so a different owner restarts them.
                    Updater.LaunchedEffect(composer, owner, firstEffect as Function2<*, *, *>)
                    val changedInstance1 = composer.changedInstance(composition)
                    var secondEffect = composer.rememberedValue()
                    if (changedInstance1 || secondEffect === policy) {
                        secondEffect = `WrappedComposition$setContent$1$2$1$1`(composition, null, 1.toByte())
                        composer.updateRememberedValue(secondEffect)
                    }
                    Updater.LaunchedEffect(composer, owner, secondEffect as Function2<*, *, *>)
                    // Composition locals and the content are set up only after both effects are
                    // registered.
                    context.`ProvideCompositionLocals$ui`(owner, content, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            4 -> {
                val model = first as WideModel
                val function = second as Function0<*>
                val modifier = third as Modifier
                val composer = p1 as GapComposer
                // Branches 4, 5, 6, 8, 11 and 13 share one shape: a model, a click callback and a
                // modifier pass straight to one card composable.
                CardsKt.WideCard(model, function, modifier, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            5 -> {
                val model = first as FeaturedModel
                val function = second as Function0<*>
                val modifier = third as Modifier
                val composer = p1 as GapComposer
                CardsKt.FeaturedCard(model, function, modifier, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            6 -> {
                val model = first as PosterModel
                val function = second as Function0<*>
                val modifier = third as Modifier
                val composer = p1 as GapComposer
                CardsKt.PosterCard(model, function, modifier, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            7 -> {
                val model = first as DetailsModel
                val function = third as Function1<*, *>
                val focus = second as ScreenFocus
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The row's scroll state starts at item 0 and is kept across recompositions by
                    // rememberLazyListState.
                    val listState = LazyListStateKt.rememberLazyListState(0, composer, 3)
                    // focusRestorer with the default requester lets focus that re-enters the row
                    // go back to the child that last had it.
                    val modifier = FocusRestorerKt.focusRestorer(companion, FocusRequester.Default)
                    // Padding is 60 dp at start and end and 15 dp at top and bottom. Items are
                    // spaced 12 dp apart.
                    val padding = PaddingValuesImpl(60.dp, 15.dp, 60.dp, 15.dp)
                    val arrangement = Arrangement.SpacedAligned(
                        12.dp, true,
                        `OkHttpClient$$ExternalSyntheticBUOutline0`(3.toByte())
                    )
                    // The content lambda is rebuilt when the model, the callback or the focus
                    // changed, or on first composition.
                    val changedAny = composer.changed(model) or composer.changed(function) or composer.changed(focus)
                    var content = composer.rememberedValue()
                    if (changedAny || content === policy) {
                        content = `SimpleActor$$ExternalSyntheticLambda0`(model, function, focus, 7.toByte())
                        composer.updateRememberedValue(content)
                    }
                    // Hands the modifier, list state, padding, arrangement and content to the lazy
                    // row. The remaining arguments are null or false.
                    Trace.LazyRow(
                        modifier, listState, padding, arrangement, null, null, false, null, content as Function1<*, *>,
                        composer, 24960
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            8 -> {
                val model = first as CastModel
                val function = second as Function0<*>
                val modifier = third as Modifier
                val composer = p1 as GapComposer
                DetailsScreenKt.CastChip(model, function, modifier, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            9 -> {
                val detail = first as Screen.Detail
                val function = third as Function1<*, *>
                val model = second as DetailsViewModel
                val composer = p1 as GapComposer
                // Branches 9, 12 and the last one forward their three values to a whole screen or
                // section composable.
                DetailsScreenKt.DetailsScreen(detail, function, model, composer, Updater.updateChangedFlags(9))
                return Unit
            }
            10 -> {
                val state = first as SearchState
                @Suppress("UNCHECKED_CAST")
                val groups = second as List<SearchGroup>
                val scroll = third as AnchoredScroll
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val label: String
                    // While a search runs, the label is fixed. Otherwise it shows a count.
                    if (state.searching) {
                        label = "ИЩЕМ…"
                    } else {
                        // The count adds posters and people over all groups. For example, a group
                        // with 3 posters and 1 person plus a group with 2 posters and no people
                        // gives 6.
                        var count = 0
                        for (group in groups) {
                            val size = group.posters.size
                            count += group.people.size + size
                        }
                        label = "НАЙДЕНО: $count"
                    }
                    // The label's modifier comes from anchoredRow with the stored scroll, which
                    // ties the label to that anchored scroll.
                    SearchScreenKt.Label(label, ScrollingKt.anchoredRow(companion, scroll), composer, 0, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            11 -> {
                val episode = first as SeriesEpisode
                val function = second as Function0<*>
                val modifier = third as Modifier
                val composer = p1 as GapComposer
                SeriesScreenKt.EpisodeCard(episode, function, modifier, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            12 -> {
                val series = first as Screen.Series
                val function = third as Function1<*, *>
                val model = second as SeriesViewModel
                val composer = p1 as GapComposer
                // The route, the callback and the view model are passed in the screen's own
                // parameter order, not in slot order.
                SeriesScreenKt.SeriesScreen(series, function, model, composer, Updater.updateChangedFlags(9))
                return Unit
            }
            13 -> {
                val component = first as Component
                val function = second as Function0<*>
                val modifier = third as Modifier
                val composer = p1 as GapComposer
                SettingsScreenKt.LicenseRow(component, function, modifier, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            else -> {
                val model = first as SettingsViewModel
                val focus = second as ScreenFocus
                val function = third as Function1<*, *>
                val composer = p1 as GapComposer
                // Here the settings view model comes first, with focus and the callback after it,
                // unlike the screen branches.
                SettingsScreenKt.AboutSection(model, focus, function, composer, Updater.updateChangedFlags(9))
                return Unit
            }
        }
    }
}
