package ru.elnoto.sleepyowl.ui.player

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type

class PlayerScreenOsdKeyHandler(
    @JvmField val drawer: Boolean,
    @JvmField val onDrawer: () -> Unit,
) : (KeyEvent) -> Boolean {

    /**
     * Only a KeyDown of D-pad Down with the drawer closed is consumed. Every other event returns
     * false and propagates.
     */
    override fun invoke(arg1: KeyEvent): Boolean {
        // D-pad Down (key code 20) opens the drawer while it is closed.
        if (arg1.type == KeyEventType.KeyDown && arg1.key.nativeKeyCode == NativeKeyEvent.KEYCODE_DPAD_DOWN && !drawer) { onDrawer(); return true }
        return false
    }
}
