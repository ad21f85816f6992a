/*
 * Hands back navigation to MainActivity.Navigation.back, passing the screen stack and activity
 * captured at construction.
 */
package ru.elnoto.sleepyowl

import ru.elnoto.sleepyowl.ui.Screen

internal class NavigationBackAction(
    private val stack: MutableList<Screen>,
    private val activity: MainActivity,
) : (() -> Unit) {
    override fun invoke() {
        MainActivity.Navigation.back(stack = this@NavigationBackAction.stack, activity = this@NavigationBackAction.activity)
    }
}
