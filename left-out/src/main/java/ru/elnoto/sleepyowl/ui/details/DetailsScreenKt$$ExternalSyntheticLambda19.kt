/*
 * Holds the arguments for one of two composable bodies and replays them when called with a
 * composer and change flags, with classId choosing the body. Variant 0 passes its captured details
 * values to DetailsScreenKt.PlaybackOptions. Variant 1 shows the library tiles in a horizontally
 * scrolling lazy row placed near the selected tile. Its item lambda is remembered and rebuilt only
 * when its inputs change.
 */
package ru.elnoto.sleepyowl.ui.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyListStateKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusOwner
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusRestorerKt
import androidx.tracing.Trace
import kotlin.Function1
import kotlin.Function2
import kotlin.Unit
import okhttp3.`OkHttpClient$$ExternalSyntheticBUOutline0`
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.home.`HomeScreenKt$$ExternalSyntheticLambda5`
import ru.elnoto.sleepyowl.ui.library.LibraryState
import ru.elnoto.sleepyowl.ui.library.LibraryTile
import ru.elnoto.sleepyowl.ui.library.LibraryViewModel

class `DetailsScreenKt$$ExternalSyntheticLambda19` private constructor(
    private val classId: Int,
    private val modifier: Modifier,
    private val state: Any?,
    private val model: Any?,
    private val owner: Any?,
    private val focus: ScreenFocus,
) : Function2<Any?, Any?, Any?> {

    /**
     * The details model and state are stored swapped: the model goes into state and the state into
     * model. invoke reads them back the same way, and the view model is kept in owner.
     */
    constructor(
        model: DetailsModel,
        state: DetailsState,
        focus: ScreenFocus,
        model1: DetailsViewModel,
        modifier: Modifier,
        i: Int,
    ) : this(0, modifier, model, state, model1, focus)

    /**
     * Sets classId 1. Any classId other than 0 takes the library branch.
     */
    constructor(
        modifier: Modifier,
        state: LibraryState,
        model: LibraryViewModel,
        owner: FocusOwner,
        focus: ScreenFocus,
    ) : this(1, modifier, state, model, owner, focus)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = Unit
        when (classId) {
            0 -> {
                val model = state as DetailsModel
                val state = this.model as DetailsState
                val model1 = owner as DetailsViewModel
                val composer = p1 as GapComposer
                val updateChangedFlags = Updater.updateChangedFlags(28673)
                DetailsScreenKt.PlaybackOptions(model, state, focus, model1, modifier, composer, updateChangedFlags)
                return unit
            }
            else -> {
                val state = state as LibraryState
                val model = model as LibraryViewModel
                val owner = owner as FocusOwner
                val composer = p1 as GapComposer
                val intValue = p2 as Int
                var i = 0
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    val requester = FocusRequester.Default
                    val modifier = FocusRestorerKt.focusRestorer(modifier, requester)
                    // A linear search finds the tile whose id equals state.selected. selectedIndex
                    // ends at that tile's position, or at -1 when no tile matches or the list is
                    // empty.
                    val iterator = state.tiles.iterator()
                    var selectedIndex = 0
                    while (true) {
                        if (!iterator.hasNext()) {
                            selectedIndex = -1
                            break
                        }
                        if ((iterator.next() as LibraryTile).id == state.selected) {
                            break
                        }
                        selectedIndex++
                    }
                    // Start the row two tiles before the selected one
                    val firstIndex = selectedIndex - 2
                    // Negative values fall back to 0. A selected tile at 5 starts the row at 3, a
                    // tile at 1 gives -1 and so 0, and no match gives -3 and so 0. The index only
                    // seeds the list state when it is first remembered.
                    val state1: LazyListState = LazyListStateKt.rememberLazyListState(if (firstIndex >= 0) firstIndex else i, composer, 2)
                    val impl = PaddingValuesImpl(60.0f, 8.0f, 60.0f, 8.0f)
                    val aligned = Arrangement.SpacedAligned(14.0f, true, `OkHttpClient$$ExternalSyntheticBUOutline0`(3.toByte()))
                    // The item lambda is rebuilt when state, model, owner or focus changed, or
                    // when nothing has been remembered yet. Otherwise the stored lambda is reused.
                    val changed = composer.changed(state) or composer.changedInstance(model) or composer.changedInstance(owner)
                    val focus = focus
                    val invalid = composer.changed(focus) or changed
                    var remembered = composer.rememberedValue()
                    if (invalid || remembered == Composer.Companion.Empty) {
                        val lambda = `HomeScreenKt$$ExternalSyntheticLambda5`(state, model, owner, focus, 4.toByte())
                        composer.updateRememberedValue(lambda)
                        remembered = lambda
                    }
                    // Lays out the row with padding of 60 at the start and end and 8 at the top
                    // and bottom, and spacing of 14 between tiles.
                    Trace.LazyRow(modifier, state1, impl, aligned, null, null, false, null, remembered as Function1<Any?, Any?>, composer, 24960)
                    return unit
                }
                // Reached only when shouldExecute refuses, which keeps the previously emitted row.
                composer.skipToGroupEnd()
                return unit
            }
        }
    }
}
