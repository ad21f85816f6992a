package ru.elnoto.sleepyowl.ui.focus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import kotlinx.coroutines.launch

/**
 * Holds the key of the last focused element on a screen and the requester used to move focus
 * back to it.
 */
class ScreenFocus(initialKey: String?) {
    /**
     * Not saved; a fresh requester is created on every restore.
     */
    val requester = FocusRequester()
    var lastKey by mutableStateOf(initialKey)
}

/**
 * A null key saves as an empty list, so restore reads it back with getOrNull and gets null.
 */
internal val ScreenFocusSaver =
    listSaver<ScreenFocus, String>(
        save = { listOfNotNull(it.lastKey) },
        restore = { ScreenFocus(it.getOrNull(0)) },
    )

/** Remembers a [ScreenFocus] that is kept across recreation through [ScreenFocusSaver]. */
@Composable
internal fun rememberScreenFocus(): ScreenFocus =
    rememberSaveable(saver = ScreenFocusSaver, init = { ScreenFocus(null) })

internal fun Modifier.remembered(
    focus: ScreenFocus,
    key: String,
    default: Boolean,
): Modifier {
    // Only the element matching the remembered key (or the default one while nothing is
    // remembered yet) is attached to the requester.
    val target = if ((focus.lastKey ?: if (default) key else null) == key) Modifier.focusRequester(focus.requester) else Modifier
    return this.then(target)
        .onFocusChanged { if (it.isFocused) focus.lastKey = key }
}

/** Forgets the remembered key once it is no longer among [byKey]; the default element takes its focus. */
@Composable
internal fun ForgetMissing(focus: ScreenFocus, byKey: Set<String>) {
    val scope = rememberCoroutineScope()
    SideEffect {
        val lastKey = focus.lastKey
        // Clearing the key lets the element marked default take the requester again.
        if (lastKey != null && lastKey !in byKey) {
            focus.lastKey = null
            // The default element holds the requester by the time the request comes.
            scope.launch { focus.requestAfterTwoFrames() }
        }
    }
}

/** Moves focus back to the remembered target once [ready] is true. */
@Composable
internal fun ScreenFocus.Restore(ready: Boolean) {
    // Keyed on ready, so the request runs again each time ready turns true.
    LaunchedEffect(ready) {
        if (!ready) return@LaunchedEffect
        requestAfterTwoFrames()
    }
}

/** Two frames pass before focus is requested; a failed request is ignored. */
private suspend fun ScreenFocus.requestAfterTwoFrames() {
    withFrameNanos { }
    withFrameNanos { }
    runCatching { requester.requestFocus() }
}

/**
 * [ScreenFocus.Restore] in call form, for screens that pass their [focus] as an argument. Both
 * forms compile to the same JVM signature, hence the JvmName.
 */
@Composable
@JvmName("RestoreFocus")
internal fun Restore(focus: ScreenFocus, ready: Boolean) {
    focus.Restore(ready)
}
