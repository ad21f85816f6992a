/*
 * Packs the arguments of one of two composable calls into a single two-argument function object,
 * so that a composer can run it later. The classId set by each public constructor picks the
 * branch. 0 calls Keyboard with the search model, focus and modifier. 1 calls
 * NavigationBackHandler with the navigation state and two callbacks. Only the first invoke
 * argument, the composer, is read.
 */
package ru.elnoto.sleepyowl.ui.search

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.navigationevent.compose.NavigationEventHandlerKt
import androidx.navigationevent.compose.NavigationEventState
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus

class SearchComposeLambda private constructor(
    val classId: Byte,
    val flag: Boolean,
    val first: Any,
    val second: Any,
    val third: Any,
    val count: Int
) : Function2<Any, Any, Any> {
    /**
     * Puts the state, callback and other callback into first, second and third, the order in which
     * the else branch casts them back.
     */
    constructor(
        state: NavigationEventState<*>,
        flag: Boolean,
        callback: Function0<*>,
        otherCallback: Function0<*>,
        count: Int
    ) : this(1, flag, state, callback, otherCallback, count)

    constructor(flag: Boolean, model: SearchViewModel, focus: ScreenFocus, modifier: Modifier, count: Int) : this(
        0,
        flag,
        model,
        focus,
        modifier,
        count
    )

    // classId selects which composable this lambda invokes.
    override fun invoke(p1: Any, p2: Any): Any {
        val unit = Unit
        when (classId.toInt()) {
            0 -> {
                val model = first as SearchViewModel
                val focus = second as ScreenFocus
                val modifier = third as Modifier
                val composer = p1 as Composer
                // The lowest bit of the captured count is forced on before updateChangedFlags, so
                // a count of 6 is passed as 7.
                val changedFlags = Updater.updateChangedFlags(count or 1)
                Keyboard(flag, model, focus, modifier, composer, changedFlags)
                return unit
            }
            else -> {
                val state = first as NavigationEventState<*>
                val callback = second as Function0<*>
                val otherCallback = third as Function0<*>
                val composer = p1 as Composer
                val changedFlags = Updater.updateChangedFlags(count or 1)
                NavigationEventHandlerKt.NavigationBackHandler(
                    state,
                    flag,
                    callback,
                    otherCallback,
                    composer,
                    changedFlags
                )
                return unit
            }
        }
    }
}
