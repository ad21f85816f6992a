/*
 * Back and reset actions on the navigation back stack, picked by classId. Action 0 pops the top
 * screen, but a single remaining screen is replaced by the Home root instead of being removed. Any
 * other id clears the stack down to a fresh Home root.
 */
package ru.elnoto.sleepyowl

import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.shell.Tab

class MainActivityLambda2(
    private val classId: Byte, private val backStack: MutableList<Screen>, private val mainActivity: MainActivity
) : () -> Unit {

    constructor(backStack: MutableList<Screen>, mainActivity: MainActivity) : this(0, backStack, mainActivity)

    override fun invoke() {
        when (classId.toInt()) {
            0 -> {
                // With three screens, one is dropped and two remain. With one screen, the last
                // slot is overwritten.
                if (backStack.size > 1) {
                    backStack.removeAt(backStack.lastIndex)
                } else backStack[backStack.lastIndex] = mainActivity.root(Tab.Home)
            }
            1 -> {
                val root = mainActivity.root(Tab.Home)
                backStack.clear()
                backStack.add(root)
            }
            else -> {
                val root = mainActivity.root(Tab.Home)
                backStack.clear()
                backStack.add(root)
            }
        }
    }
}
