/*
 * Restart block that draws one login step from the shared state, model and focus. classId picks
 * which step composable it draws.
 */
package ru.elnoto.sleepyowl.ui.login

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus

class StepContentLambda(
    private val state: LoginState,
    private val model: LoginViewModel,
    private val focus: ScreenFocus,
    // Not stored: the restart call always uses fixed flags.
    changed: Int,
    private val classId: Byte
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        // classId 0 draws ServerStep, 1 draws ProfileStep, and any other value draws
        // LoginStepContent. All three get the same three arguments and the fixed flags 65, so the
        // incoming flags never reach them.
        when(classId.toInt()) {
            0 -> ru.elnoto.sleepyowl.ui.login.ServerStep(
                state = state,
                model = model,
                focus = focus,
                composer = composer,
                changed = Updater.updateChangedFlags(65)
            )
            1 -> ru.elnoto.sleepyowl.ui.login.ProfileStep(
                state = state,
                model = model,
                focus = focus,
                composer = composer,
                changed = Updater.updateChangedFlags(65)
            )
            else -> ru.elnoto.sleepyowl.ui.login.LoginStepContent(
                state = state,
                model = model,
                focus = focus,
                composer = composer,
                changed = Updater.updateChangedFlags(65)
            )
        }
    }
}
