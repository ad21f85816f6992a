package ru.elnoto.sleepyowl.ui.player

class PlayerUiCloseAction(val classId: Byte, val ui: PlayerUiState) : () -> Unit {

    /**
     * classId 0 closes the drawer and focuses play/pause; any other value closes the panel.
     */
    override fun invoke() {
        when (classId.toInt()) {
            0 -> {
                ui.drawer = false
                ui.focus(ui.playPause)
            }
            else -> {
                ui.panel = null
                // Return focus to the chip that opened the panel.
                ui.panelFrom?.let { ui.focus(it) }
            }
        }
    }
}
