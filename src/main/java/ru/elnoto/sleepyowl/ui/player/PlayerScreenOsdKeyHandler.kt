/*
 * Key handler for the player's on-screen display that consumes only a D-pad Down key-down while
 * the drawer is closed; every other event returns false and passes on.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type

/**
 * drawer is fixed at construction, so the handler must be rebuilt whenever the drawer opens or
 * closes.
 */
class PlayerScreenOsdKeyHandler(
    @JvmField val drawer: Boolean,
    @JvmField val onDrawer: () -> Unit,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // D-pad Down opens the drawer while it is closed.
        if (event.type == KeyEventType.KeyDown && event.key.nativeKeyCode == NativeKeyEvent.KEYCODE_DPAD_DOWN && !drawer) { onDrawer(); return true }
        return false
    }
}
