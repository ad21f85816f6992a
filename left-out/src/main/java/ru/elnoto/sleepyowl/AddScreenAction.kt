/*
 * Pushes each screen it is called with onto the end of the shared screen stack.
 */
package ru.elnoto.sleepyowl

import ru.elnoto.sleepyowl.ui.Screen

internal class AddScreenAction(private val stack: MutableList<Screen>) : ((Screen) -> Unit) {
    override fun invoke(screen: Screen) {
        this@AddScreenAction.stack.add(screen)
    }
}
