/*
 * Holds every argument of one Rail call so the composition can run that call again: invoke takes
 * the Composer as its first argument, ignores the second, and calls Rail with the stored values.
 */
package ru.elnoto.sleepyowl.ui.shell

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

// Restart callback that re-invokes Rail with the captured arguments.
class ShellLambda8(
    val tab: Tab,
    val firstText: String,
    val secondText: String,
    val items: List<*>,
    val focusRequester: FocusRequester,
    val firstHandler: Function1<*, *>,
    val secondHandler: Function1<*, *>,
    val thirdHandler: Function1<*, *>,
    val action: Function0<*>,
    val modifier: Modifier,
    val changed: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        val composer = p0 as Composer
        // Sets bit 0 on the stored changed flags and passes them through updateChangedFlags before
        // Rail receives them.
        val flags = updateChangedFlags(changed or 1)
        Rail(tab, firstText, secondText, items, focusRequester, firstHandler, secondHandler, thirdHandler, action, modifier, composer, flags)
        return Unit
    }
}
