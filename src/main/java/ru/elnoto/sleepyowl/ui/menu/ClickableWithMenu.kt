/*
 * Lets any card open a shared watch menu. The composition local carries the WatchMenu provided by
 * a host. The modifier turns a node into a clickable that also sets that menu's shown state on
 * long click, on Menu key release, or through secondaryClick. Without a target or a provided menu,
 * it falls back to a plain clickable.
 */
package ru.elnoto.sleepyowl.ui.menu

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Defaults to null, so nodes outside a host get only a plain click.
 */
val LocalWatchMenu = staticCompositionLocalOf<WatchMenu?> { null }


/**
 * Makes this node clickable. With a [target] and a provided [WatchMenu] it also opens the watch
 * menu on long click and from its key handler, remembering this node's focus to return to.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Modifier.clickableWithMenu(
    target: WatchTarget?,
    onClick: () -> Unit,
): Modifier {
    val menu = LocalWatchMenu.current
    if (target == null || menu == null) return this.clickable(onClick = onClick)

    // Stored in each Shown so the host can move focus back to this node after the menu closes.
    val rememberedFocus = remember { FocusRequester() }
    // Keyed on menu and target so the callback is rebuilt only when they change; every call
    // creates a new Shown instance.
    val showMenu: () -> Unit = remember(menu, target) {
        { menu.shown = WatchMenu.Shown(target = target, returnTo = rememberedFocus) }
    }
    val keyHandler: (KeyEvent) -> Boolean = remember(showMenu) {
        { event ->
            if (event.type == KeyEventType.KeyUp && event.key == Key.Menu) {
                showMenu()
                true
            } else {
                false
            }
        }
    }
    val focused = this.focusRequester(rememberedFocus)
        .secondaryClick(showMenu)
    return focused
        .onKeyEvent(keyHandler)
        .combinedClickable(onLongClick = showMenu, onClick = onClick)
}
