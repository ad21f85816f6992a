/*
 * Draws one poster per lazy-list slot. Builders in HomeScreenLambda5 create an instance that holds
 * a row's items, the open callback and the screen focus, and pass it to the lazy list as item
 * content. invoke expects the item scope, the slot index, a GapComposer and a changed bitmask. It
 * fetches the PosterModel at that index and keeps a click handler in the composition, so the
 * handler is rebuilt only when its inputs change. It then draws CardsKt.PosterCard with a focus
 * modifier keyed by the poster's key.
 */
package ru.elnoto.sleepyowl.ui.home

import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import ru.elnoto.sleepyowl.ui.components.CardsKt
import ru.elnoto.sleepyowl.ui.components.PosterModel
import ru.elnoto.sleepyowl.ui.details.DetailsPosterClickLambda
import ru.elnoto.sleepyowl.ui.details.DetailsViewModel
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.ScreenFocusKt
import ru.elnoto.sleepyowl.ui.search.SearchPosterClickLambda

// Item content of a lazy row of posters; classId selects the home row or the "similar" row of details.
class HomeScreenItemsLambda private constructor(
    val classId: Byte,
    val items: List<*>,
    val open: Function1<*, *>,
    val focus: ScreenFocus,
    val stateDelegate: Any?,
) : (Any?, Any?, Any?, Any?) -> Any? {

    /**
     * Home variant. The state lands in stateDelegate, and invoke reads its value as a HomeState,
     * so it must hold one.
     */
    constructor(items: ArrayList<*>, open: Function1<*, *>, focus: ScreenFocus, state: MutableState<*>) :
        this(0.toByte(), items, open, focus, state)

    /**
     * Details variant. stateDelegate holds the view model, which the click handler receives along
     * with the poster.
     */
    constructor(items: List<*>, model: DetailsViewModel, open: Function1<*, *>, focus: ScreenFocus) :
        this(1.toByte(), items, open, focus, model)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        val companion = Modifier
        val policy = Composer.Empty
        val function = open
        when (classId.toInt()) {
            0 -> {
                val scope = p1 as LazyItemScopeImpl
                val index = (p2 as Number).toInt()
                val composer = p3 as GapComposer
                val changed = (p4 as Number).toInt()
                val state = stateDelegate as State<*>
                // Flags start from the caller's bits. When the bits under mask 6 are zero, the
                // scope check adds 4 or 2, and the index check adds 32 or 16 in the same way. For
                // example, changed = 0 with neither input changed gives 2 or 16 = 18.
                var flags = if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
                if ((changed and 0x30) == 0) {
                    flags = flags or (if (composer.changed(index)) 32 else 16)
                }
                // 18 and 0x93 is 18, not 146, so the second argument is true. That argument is
                // false only when bits 128, 16 and 2 are set and bit 1 is clear.
                if (composer.shouldExecute(flags and 1, (flags and 0x93) != 146)) {
                    val model = items[index] as PosterModel
                    composer.startReplaceGroup(-1937311764)
                    // The handler is rebuilt when open or the poster changed, or when
                    // rememberedValue returns Composer.Empty because nothing is stored yet.
                    // Otherwise the stored instance is reused.
                    val changedAny = composer.changed(function) or composer.changed(model)
                    var onClick = composer.rememberedValue()
                    if (changedAny || onClick === policy) {
                        onClick = SearchPosterClickLambda(function, model, 1.toByte())
                        composer.updateRememberedValue(onClick)
                    }
                    // Initial focus goes to the first poster of the first row when there is no featured item
                    val initialFocus = (state.value as HomeState).featured == null &&
                        model === (state.value as HomeState).rows.first().items.first()
                    // The initial-focus test reads rows only when featured is null. In that case
                    // rows and its first row must be non-empty, or first() throws. The match is by
                    // identity, so only that exact PosterModel instance gets initial focus.
                    CardsKt.PosterCard(
                        model, onClick as Function0<*>,
                        ScreenFocusKt.remembered(companion, focus, model.key, initialFocus), composer, 0
                    )
                    // Closes the replace group opened above. The skip branch opens no group and
                    // calls skipToGroupEnd instead.
                    composer.end(false)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val scope = p1 as LazyItemScopeImpl
                val index = (p2 as Number).toInt()
                val composer = p3 as GapComposer
                val changed = (p4 as Number).toInt()
                val model = stateDelegate as DetailsViewModel
                var flags = if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
                if ((changed and 0x30) == 0) {
                    flags = flags or (if (composer.changed(index)) 32 else 16)
                }
                if (composer.shouldExecute(flags and 1, (flags and 0x93) != 146)) {
                    val poster = items[index] as PosterModel
                    composer.startReplaceGroup(-1351579532)
                    // changedInstance compares the view model by identity, while changed compares
                    // the poster and the callback by equality. Any difference rebuilds the
                    // handler.
                    val changedAny = composer.changedInstance(model) or composer.changed(poster) or
                        composer.changed(function)
                    var onClick = composer.rememberedValue()
                    if (changedAny || onClick === policy) {
                        onClick = DetailsPosterClickLambda(model, poster, function, 0.toByte())
                        composer.updateRememberedValue(onClick)
                    }
                    // Similar posters never take initial focus.
                    CardsKt.PosterCard(
                        poster, onClick as Function0<*>,
                        ScreenFocusKt.remembered(companion, focus, poster.key, false), composer, 0
                    )
                    composer.end(false)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
