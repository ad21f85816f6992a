package ru.elnoto.sleepyowl.ui.player

import androidx.compose.ui.focus.FocusRequester

// classId 0 opens a panel, any other value shows the OSD and focuses the given requester.
class PlayerUiPanelAction(val classId: Byte, val ui: PlayerUiState) : (Any?) -> Unit {

    /**
     * The argument must match classId: PlayerPanel for 0, FocusRequester otherwise. A mismatch
     * throws ClassCastException at the cast.
     */
    override fun invoke(panel: Any?) {
        when (classId.toInt()) {
            0 -> {
                panel as PlayerPanel
                // The opening chip is recorded before the panel is shown; PlayerUiCloseAction
                // returns focus to it.
                ui.panelFrom = ui.chips[panel]
                ui.panel = panel
            }
            else -> {
                panel as FocusRequester
                ui.osd = true
                ui.focus(panel)
            }
        }
    }
}
