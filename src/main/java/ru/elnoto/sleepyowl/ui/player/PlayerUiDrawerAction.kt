/*
 * Opens the drawer and shows the OSD together, but only once player info has loaded.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.runtime.State

class PlayerUiDrawerAction(val ui: PlayerUiState, val info: State<PlayerInfo?>) : () -> Unit {

    override fun invoke() {
        if (info.value != null) {
            ui.osd = true
            ui.drawer = true
        }
    }
}
