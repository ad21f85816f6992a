/*
 * Callback for four uses picked by classId: stepping the login model back, wrapping prefillUser in
 * a new MutableState, building Koin parameters from a person id, or calling pauseInBackground on a
 * playback session.
 */
package ru.elnoto.sleepyowl.ui.login

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.flow.update
import org.koin.core.parameter.parametersOf
import ru.elnoto.sleepyowl.playback.core.PlaybackSession
import ru.elnoto.sleepyowl.ui.Screen.Person

class LoginStateLambda(
    private val receiver: Any,
    private val classId: Byte
) : () -> Any? {
    override fun invoke(): Any? {
        return when(classId.toInt()) {
            0 -> {
                (receiver as LoginViewModel).let { m ->
                    if (m.history.size > 1 && !m._state.value.loginBusy) {
                        m.history.removeLast()
                        m._state.update { it.copy(step = m.history.last()) }
                        m.enterStep()
                    }
                }
                Unit
            }
            1 -> {
                (receiver as LoginState).prefillUser.let{ mutableStateOf(it) }
            }
            2 -> {
                (receiver as Person).let {
                    parametersOf(it.personId)
                }
            }
            else -> {
                (receiver as PlaybackSession).pauseInBackground()
                Unit
            }
        }
    }
}
