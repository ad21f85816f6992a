/*
 * Wraps one context menu entry as a composable that takes the menu colors: each call reads the
 * label, stops on a blank one, and passes the label, the colors, the optional content and the
 * click action to ContextMenuPopupPositionProviderKt._lambda$_1571120048.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuPopupPositionProviderKt
import androidx.compose.foundation.contextmenu.ContextMenuScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Лямбда функции для контекстных меню
internal class PlayerScreenContextMenuLambda(
    private val label: @Composable () -> String,
    private val scope: androidx.compose.foundation.contextmenu.ContextMenuScope,
    private val menuContent: (@Composable (Color) -> Unit)?,
    private val onClick: () -> Unit
) : @Composable (androidx.compose.foundation.contextmenu.ContextMenuColors) -> Unit {
    @Composable
    override fun invoke(colors: androidx.compose.foundation.contextmenu.ContextMenuColors) {
        val s = label()
        // check throws IllegalStateException for an empty or whitespace-only label, so nothing is
        // passed on in that case.
        check(s.isNotBlank()) { "Label must not be blank" }
        ContextMenuPopupPositionProviderKt.`_lambda$_1571120048`(s, true, colors, menuContent, onClick)
    }
}
