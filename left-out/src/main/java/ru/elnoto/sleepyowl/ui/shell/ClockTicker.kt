/*
 * Runs as the body of a coroutine and never returns on its own: with classId 0 it writes the
 * current LocalTime into the shared state once per wall-clock minute, and with any other id it
 * flips a Boolean in that same state twice a second.
 */
package ru.elnoto.sleepyowl.ui.shell

import androidx.compose.runtime.MutableState
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// classId 0 updates the clock at each minute boundary; otherwise toggles a blink flag every 500 ms.
class ClockTicker(private val now: MutableState<*>, private val classId: Byte) : suspend (CoroutineScope) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        val state = now as MutableState<Any?>
        when (classId.toInt()) {
            0 -> {
                while (true) {
                    // Waits only for what is left of the current minute, so updates land on the
                    // boundary and do not drift. For example, 42300 ms into a minute gives a delay
                    // of 17700 ms.
                    delay(60000L - System.currentTimeMillis() % 60000L)
                    state.value = LocalTime.now()
                }
            }
            else -> {
                // Seeds a Boolean before the loop, so the cast in the toggle finds one whatever
                // the state held before.
                state.value = true
                delay(500L)
                while (true) {
                    state.value = !(state.value as Boolean)
                    delay(500L)
                }
            }
        }
    }
}
