package ru.elnoto.sleepyowl.ui.login

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater

/**
 * Restarts Countdown for the stored deadline. The incoming flags are ignored and fixed flags are
 * passed instead.
 */
class CountdownLambda(
    private val deadline: Long,
    // Not stored: the restart call always uses fixed flags.
    changed: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        Countdown(
            deadline = deadline,
            composer = composer,
            changed = Updater.updateChangedFlags(1)
        )
    }
}
