/*
 * Runs one of three composable bodies, chosen by classId. Each takes the composer and changed
 * flags from the last two invoke arguments and its inputs from six untyped slots. Branch 0 shows
 * search results in a padded, anchored LazyVerticalGrid with a remembered item builder. Branch 1
 * registers a disposable effect, then wraps a NavEntry in each distinct decorator and shows its
 * content. Branch 2 measures the available width and passes it to an anchored scrolling area.
 * Remembered values are rebuilt when a captured input changes or nothing has been stored yet.
 */
package ru.elnoto.sleepyowl.ui.search

import androidx.collection.MutableScatterSet
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.navigation3.runtime.`DecoratedNavEntriesKt$$ExternalSyntheticLambda4`
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavEntryDecorator
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.RandomAccess
import kotlin.collections.CollectionsKt
import kotlin.io.CloseableKt
import okhttp3.`OkHttpClient$$ExternalSyntheticBUOutline0`
import ru.elnoto.sleepyowl.ui.components.AnchoredScroll
import ru.elnoto.sleepyowl.ui.components.ScrollingKt
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.home.HomeLambda5
import ru.elnoto.sleepyowl.ui.library.LibraryContent
import ru.elnoto.sleepyowl.ui.library.LibraryContentLambda
import ru.elnoto.sleepyowl.ui.library.LibraryState
import ru.elnoto.sleepyowl.ui.library.LibraryViewModel

/**
 * What each slot holds depends on classId. The casts in invoke assume the slots were filled in the
 * order that branch reads them, and a mismatch throws ClassCastException.
 */
class SearchContentLambda(
    val value0: Any,
    val value1: Any,
    val value2: Any,
    val value3: Any,
    val value4: Any,
    val value5: Any,
    val classId: Byte
) : Function3<Any?, Any, Any, Any> {
    /**
     * Fills the slots for branch 2 with libraryState in value0 and gridState in value1, the
     * reverse of the parameter order. Content and focus are likewise swapped into value3 and
     * value4, matching the casts in that branch.
     */
    constructor(
        gridState: LazyGridState,
        libraryState: LibraryState,
        model: LibraryViewModel,
        focus: ScreenFocus,
        content: LibraryContent,
        function: Function1<*, *>
    ) : this(libraryState, gridState, model, content, focus, function, 2)

    // classId selects which composable body this lambda runs.
    override fun invoke(p1: Any?, p2: Any, p3: Any): Any {
        // A remembered value equal to Composer.Empty means nothing has been stored in that slot
        // yet, so one must be created.
        val policy = Composer.Empty
        val sameFlag = 2
        val slot1 = value1
        val unit = Unit
        val alwaysTrue = true
        val slot5 = value5
        val slot3 = value3
        val slot4 = value4
        val slot2 = value2
        val slot0 = value0
        val alwaysFalse = false
        when (classId.toInt()) {
            0 -> {
                val modifier = slot0 as Modifier
                val state = slot1 as LazyGridState
                val searchState = slot2 as SearchState
                val model = slot3 as SearchViewModel
                val focus = slot4 as ScreenFocus
                val function = slot5 as Function1<*, *>
                val scroll = p1 as AnchoredScroll
                val composer = p2 as Composer
                var intValue = p3 as Int
                // When neither bit of 6 is set in the incoming flags, the composer is asked
                // whether scroll changed. The flags gain 4 if it did and 2 if not, so a 0 becomes
                // 4 or 2.
                if ((intValue and 6) == 0) {
                    intValue =
                        intValue or if (composer.changed(scroll)) 4 else sameFlag
                }
                // The second argument is true unless the bits under 0x13 equal 18. Flags of 2 give
                // true, and flags of 18 give false.
                if (composer.shouldExecute(
                        intValue and 1,
                        (intValue and 0x13) != 18
                    )
                ) {
                    val size = GridCells.FixedSize()
                    val gridModifier = ScrollingKt.anchorViewport(
                        modifier.then(SizeKt.FillWholeMaxSize),
                        scroll
                    )
                    val top = Top
                    // PaddingValuesImpl takes start, top, end and bottom in that order, giving 12
                    // dp start, Top at the top, 60 dp end and 200 dp bottom.
                    val impl = PaddingValuesImpl(
                        Dp(12.0f),
                        top,
                        Dp(60.0f),
                        Dp(200.0f)
                    )
                    val aligned = Arrangement.SpacedAligned(
                        Dp(14.0f),
                        true,
                        `OkHttpClient$$ExternalSyntheticBUOutline0`(3.toByte())
                    )
                    // Boolean or evaluates every operand, so each changed call runs on every pass.
                    // The scroll term reuses the step above: (intValue and 0xe) == 4 holds for
                    // flags of 4 but not of 2.
                    val invalid =
                        composer.changed(searchState) or ((intValue and 0xe) == 4 && alwaysTrue) or composer.changedInstance(
                            model
                        ) or composer.changed(focus) or composer.changed(
                            function
                        )
                    var remembered: Any =
                        composer.rememberedValue()
                    // A new SearchGridLambda is stored when any input changed or nothing was
                    // remembered yet. Otherwise the earlier builder instance goes to the grid
                    // unchanged.
                    if (invalid || remembered == policy) {
                        remembered = SearchGridLambda(searchState, focus, function, scroll, model, 0)
                        composer.updateRememberedValue(
                            remembered
                        )
                    }
                    CloseableKt.LazyVerticalGrid(
                        size,
                        gridModifier,
                        state,
                        impl,
                        null,
                        aligned,
                        null,
                        false,
                        null,
                        remembered as Function1<*, *>,
                        composer,
                        1572864,
                        944
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            1 -> {
                val firstSet = slot0 as Set<*>
                val secondSet = slot2 as Set<*>
                val state = slot3 as MutableState<*>
                val list = slot4 as List<*>
                @Suppress("UNCHECKED_CAST")
                var entry = slot5 as NavEntry<Any>
                val composer = p2 as Composer
                val intValue =
                    p3 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    // The effect lambda is recreated when either set, value1 or the state changes
                    // instance. DisposableEffect is keyed on value1 alone.
                    val changedInstance = composer.changedInstance(firstSet)
                    val key = value1
                    val invalid = changedInstance or composer.changedInstance(
                        key
                    ) or composer.changedInstance(
                        secondSet
                    ) or composer.changed(state)
                    var effect: Any? =
                        composer.rememberedValue()
                    if (invalid || effect == policy) {
                        val lambda = HomeLambda5(firstSet, key, secondSet, state, 2)
                        composer.updateRememberedValue(lambda)
                        effect = lambda
                    }
                    Updater.DisposableEffect(
                        key,
                        effect as Function1<*, *>,
                        composer
                    )
                    // This replace group is closed by composer.end(false) before the entry content
                    // runs, so the decorator lambdas are remembered inside it.
                    composer.startReplaceGroup(358947325)
                    val distinctDecorators: List<Any?>
                    // Duplicates are dropped while the first occurrence keeps its position, so [A,
                    // B, A] becomes [A, B]. RandomAccess lists are scanned by index with a
                    // MutableScatterSet, and other lists go through a LinkedHashSet, which gives
                    // the same order.
                    if (list is RandomAccess) {
                        val seen = MutableScatterSet<Any?>(list.size)
                        val distinctList = ArrayList<Any?>(list.size)
                        distinctDecorators = distinctList
                        val size = list.size
                        for (index in 0 until size) {
                            val item = list[index]
                            if (seen.add(item)) {
                                distinctList.add(item)
                            }
                        }
                    } else {
                        distinctDecorators = CollectionsKt.toList(LinkedHashSet<Any?>(list))
                    }
                    if (!distinctDecorators.isEmpty()) {
                        // Walking from the end wraps the entry in the last decorator first, so the
                        // first decorator ends up outermost. For [A, B] the result is A around B
                        // around the original entry.
                        val listIterator = distinctDecorators.listIterator(distinctDecorators.size)
                        // Wrap the entry with each decorator, innermost last.
                        while (listIterator.hasPrevious()) {
                            @Suppress("UNCHECKED_CAST")
                            val decorator =
                                listIterator.previous() as NavEntryDecorator<Any?>
                            val composableLambda =
                                Expect_jvmKt.rememberComposableLambda(
                                    -330823412,
                                    `DecoratedNavEntriesKt$$ExternalSyntheticLambda4`(decorator, entry, 0),
                                    composer
                                )
                            // Each new NavEntry holds the previous entry and a lambda built from
                            // the decorator and that previous entry, so each pass nests one level
                            // deeper.
                            entry = NavEntry(entry, composableLambda)
                        }
                    }
                    composer.end(false)
                    entry.Content(0, composer)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            else -> {
                val state = slot1 as LazyGridState
                val libraryState = slot0 as LibraryState
                val model = slot2 as LibraryViewModel
                val focus = slot4 as ScreenFocus
                val content = slot3 as LibraryContent
                val function = slot5 as Function1<*, *>
                val impl = p1 as BoxWithConstraintsScopeImpl
                val composer = p2 as Composer
                var intValue = p3 as Int
                // This is the same flag step as branch 0, but it asks about the BoxWithConstraints
                // scope instead of the scroll.
                if ((intValue and 6) == 0) {
                    intValue =
                        intValue or if (composer.changed(impl)) 4 else sameFlag
                }
                if (composer.shouldExecute(
                        intValue and 1,
                        ((intValue and 0x13) != 18) || alwaysFalse
                    )
                ) {
                    val density = impl.density
                    val constraints = impl.constraints
                    // A bounded width is converted from pixels to Dp with the scope's density, so
                    // 1080 px at density 2.0 gives 540 dp. An unbounded width yields infinity,
                    // which reaches LibraryContentLambda unchanged.
                    val maxWidth =
                        if (Constraints.getHasBoundedWidth_impl(constraints)) {
                            density.toDp_u2uoSUM(
                                Constraints.getMaxWidth_impl(
                                    constraints
                                )
                            )
                        } else {
                            Float.POSITIVE_INFINITY
                        }
                    // This branch does no rememberedValue check. The content lambda, which holds
                    // the library inputs and the computed width, is wrapped by
                    // rememberComposableLambda instead.
                    ScrollingKt.AnchoredScrolling_rAjV9yQ(
                        state, Dp(44.0f),
                        Expect_jvmKt.rememberComposableLambda(
                            -1348285590,
                            LibraryContentLambda(
                                state,
                                libraryState,
                                model,
                                focus,
                                maxWidth,
                                content,
                                function
                            ),
                            composer
                        ), composer, 432
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
        }
    }
}
