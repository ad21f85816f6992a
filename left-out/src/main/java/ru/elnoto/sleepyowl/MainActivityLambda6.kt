/*
 * Maps a value to a navigation result, picked by classId. Id 0 wraps a Screen in a NavEntry that
 * draws it with the back stack and the activity. Id 1 resets the stack to the root for a Tab. Any
 * other id stores a library UUID for the current account and resets the stack to a Library root
 * that carries it.
 */
package ru.elnoto.sleepyowl

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.navigation3.runtime.NavEntry
import java.util.UUID
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.Screen.Root
import ru.elnoto.sleepyowl.ui.shell.Tab

class MainActivityLambda6(
    private val classId: Byte, private val backStack: MutableList<Screen>, private val mainActivity: MainActivity
) : (Any?) -> Any {

    constructor(backStack: MutableList<Screen>, mainActivity: MainActivity) : this(0, backStack, mainActivity)

    override fun invoke(value: Any?): Any {
        when (classId.toInt()) {
            0 -> {
                // The entry key joins the screen's text and its class, so equal screens of one
                // class share a key.
                val screen = value as Screen
                val content = composableLambdaInstance(
                    -1123870416, true, ru.elnoto.sleepyowl.MainActivityLambda8(screen, backStack, mainActivity, 0)
                )
                // The composable lambda instance takes the screen, the composer and the change flags.
                @Suppress("UNCHECKED_CAST")
                return NavEntry(screen, "$screen:${screen::class}", emptyMap(), content as @Composable (Screen) -> Unit)
            }
            1 -> {
                val tab = value as Tab
                val root = mainActivity.root(tab)
                backStack.clear()
                backStack.add(root)
                return Unit
            }
            else -> {
                val uuid = value as UUID
                // With no session, the account id falls back to an empty string, and that value
                // keys both the stored library and the new root.
                val accountId = mainActivity.session.session.value?.accountId ?: ""
                mainActivity.libraryMemory.libraries[accountId] = uuid
                val root = Root(Tab.Library, accountId, uuid)
                backStack.clear()
                backStack.add(root)
                return Unit
            }
        }
    }
}
