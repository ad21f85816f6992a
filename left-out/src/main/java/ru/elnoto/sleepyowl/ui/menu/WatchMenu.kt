package ru.elnoto.sleepyowl.ui.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

/**
 * Holds the currently shown watch menu, if any. Provided through [LocalWatchMenu] so any card can
 * open it via `clickableWithMenu(...)`; [Shown.returnTo] is the focus to restore afterwards.
 */
class WatchMenu {
    class Shown(val target: WatchTarget, val returnTo: FocusRequester)

    /**
     * Null means no menu is shown. As Compose state, assigning it recomposes whatever reads it.
     */
    var shown by mutableStateOf<Shown?>(null)
}
