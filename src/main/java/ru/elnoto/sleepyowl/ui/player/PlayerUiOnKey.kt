/*
 * Turns each Compose key event into player actions and returns true when the event is consumed.
 * Back and Escape arm a flag on the first key-down and run back() on the matching key-up. Every
 * other key acts only on key-down, after bumping ui.activity. Media keys drive the PlaybackSession
 * directly. D-pad and Enter keys are routed by the shared PlayerUiState flags: with the OSD hidden
 * they scrub, toggle playback, open the drawer or step the tour, and with it shown only the
 * focused timeline is handled here. Focus changes go through ui.focus and the FocusManager passed
 * in.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type

import java.util.UUID

import kotlinx.coroutines.launch

import ru.elnoto.sleepyowl.playback.core.PlaybackSession
import ru.elnoto.sleepyowl.playback.core.PlaybackUiState
import ru.elnoto.sleepyowl.playback.exo.ExoEngine

import android.view.KeyEvent as NativeKeyEvent

// Key handler for the player. Media keys control playback, the D-pad drives the
// on-screen controls (or the tour while the OSD is hidden), and Back / Escape run
// the back action on release.
class PlayerUiOnKey(
    val ui: PlayerUiState,
    val session: PlaybackSession,
    val playing: Boolean,
    val vm: PlayerViewModel,
    val focusManager: FocusManager,
    val tour: TourInfo?,
    val next: NextEpisode?,
    val skip: Skippable?,
    val itemId: UUID?,
    val onExit: () -> Unit,
    val playbackState: State<PlaybackUiState>,
    val seasonState: State<SeasonEpisodes?>,
    val infoState: State<PlayerInfo?>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        val ui = ui
        val scope = session.scope
        // The Compose key is turned into its native Android key code so it can be compared with
        // the android.view.KeyEvent constants used throughout.
        val key = event.key.nativeKeyCode
        val nextEpisode = next
        val skippable = skip
        // Back and Escape act on both key-down and key-up, so they are checked before the
        // key-down-only filter below.
        if (key == NativeKeyEvent.KEYCODE_BACK || key == NativeKeyEvent.KEYCODE_ESCAPE) {
            when (event.type) {
                KeyEventType.KeyDown ->
                    // Only the first press arms the action; repeats are ignored.
                    if (event.nativeKeyEvent.repeatCount == 0) {
                        // The flag pairs this press with its key-up; a key-up whose key-down was
                        // not seen here runs nothing.
                        ui.backPressed = true
                    }
                KeyEventType.KeyUp ->
                    if (ui.backPressed) {
                        // The flag is cleared before back() runs, so one press runs the back
                        // action only once.
                        ui.backPressed = false
                        back(ui, nextEpisode, skippable, itemId, onExit, playbackState)
                    }
            }
            // Back / Escape is always consumed.
            return true
        }
        // All other keys act only on key-down; returning false for key-up leaves it to other
        // handlers.
        if (event.type != KeyEventType.KeyDown) {
            return false
        }
        // Every key-down that reaches this point is counted, including repeats and keys that later
        // return false.
        ui.activity++
        val timeline = ui.timeline
        // repeatCount is 0 on the first key-down of a press and grows while the key is held; scrub
        // and the UP rules below depend on it.
        val repeat = event.nativeKeyEvent.repeatCount
        when (key) {
            NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> session.togglePlayPause()
            // PLAY toggles only when paused, judged by the playing flag captured when this handler
            // was built.
            NativeKeyEvent.KEYCODE_MEDIA_PLAY ->
                if (!playing) {
                    session.togglePlayPause()
                }
            NativeKeyEvent.KEYCODE_MEDIA_PAUSE ->
                // Pause only pauses; a no-op if already paused.
                session.engine?.let { e ->
                    if (e.state.value.playWhenReady) {
                        e.pause()
                        // The session's background pause work is launched in its scope after the
                        // engine itself has paused.
                        scope.launch { session.pauseInBackground() }
                    }
                }
            NativeKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                // Fast-forward scrubs forward; if the OSD was hidden, it is shown with focus on
                // the timeline.
                scrub(ui, playbackState, 1, repeat)
                if (!ui.osd) {
                    ui.osd = true
                    ui.focus(timeline)
                }
            }
            NativeKeyEvent.KEYCODE_MEDIA_REWIND -> {
                // Same as fast-forward, with direction -1.
                scrub(ui, playbackState, -1, repeat)
                if (!ui.osd) {
                    ui.osd = true
                    ui.focus(timeline)
                }
            }
            // With no season data or no neighbouring episode nothing plays, yet the key is still
            // consumed by the final return true.
            NativeKeyEvent.KEYCODE_MEDIA_NEXT -> seasonState.value?.next?.let(vm::playEpisode)
            NativeKeyEvent.KEYCODE_MEDIA_PREVIOUS -> seasonState.value?.previous?.let(vm::playEpisode)
            else -> {
                // UP counts as focus navigation only when the OSD is the only layer up: no drawer,
                // panel, debug menu or playback error.
                if (key == NativeKeyEvent.KEYCODE_DPAD_UP && ui.osd && !ui.drawer && ui.panel == null &&
                    !ui.debugMenu && playbackState.value.error == null
                ) {
                    // With the OSD up, UP moves focus; when nothing takes it, a fresh
                    // press hides the OSD.
                    if (!focusManager.moveFocus(FocusDirection.Up) && repeat == 0) {
                        // A held UP that finds no focus target leaves the OSD as it is.
                        hideOsd(ui, nextEpisode)
                    }
                } else {
                    val tour = tour
                    // Holding UP with the OSD hidden and no tour or prompt is swallowed.
                    if (key != NativeKeyEvent.KEYCODE_DPAD_UP || ui.osd || repeat <= 0 || tour != null ||
                        nextEpisode != null
                    ) {
                        // Shows the OSD and focuses the FocusRequester it is given.
                        val showOsdAndFocus: (FocusRequester) -> Unit = { ui.osd = true; ui.focus(it) }
                        val openDrawer = PlayerUiDrawerAction(ui, infoState)
                        // promptShown and skipShown are true when a NextEpisode or Skippable was
                        // passed to this handler.
                        val promptShown = nextEpisode != null
                        val skipShown = skippable != null
                        val playPause = ui.playPause
                        // The key falls through with false when a panel, drawer or debug menu is
                        // open, or when the OSD is hidden and a focused prompt or skip button
                        // should receive PROMPT_KEYS or OK_KEYS itself.
                        if (ui.panel == null && !ui.drawer && !ui.debugMenu &&
                            !(!ui.osd && promptShown && ui.promptFocused && key in PROMPT_KEYS) &&
                            !(!ui.osd && skipShown && ui.skipFocused && key in OK_KEYS)
                        ) {
                            // With the OSD hidden, each listed key maps to one action and any
                            // other key returns false.
                            if (!ui.osd) {
                                when {
                                    key == NativeKeyEvent.KEYCODE_DPAD_UP && tour != null -> {
                                        // tourStep cycles through TOUR_VARIANTS and wraps after
                                        // the last entry; with 3 entries and a start of 0,
                                        // successive presses give 1, 2, 0, 1.
                                        ui.tourStep = (ui.tourStep + 1) % TOUR_VARIANTS.size
                                        when (val v = TOUR_VARIANTS[ui.tourStep]) {
                                            // Value 0 switches to the first engine in the
                                            // session's ranking, resuming at the current position;
                                            // an empty ranking does nothing.
                                            0 -> session.ranking.firstOrNull()?.let {
                                                // The position is read before the coroutine
                                                // launches, so the switch uses the position at the
                                                // moment of the key press.
                                                val p = session.positionMs()
                                                scope.launch { session.switchToAuto(it, p) }
                                            }

                                            9 -> {
                                                // Restart the current engine's provider at the
                                                // current position with a forced transcode.
                                                val position = session.positionMs()
                                                // With no active engine this branch does nothing.
                                                session.engine?.let { current ->
                                                    val provider =
                                                        session.selector.provider(current.id)
                                                    // The manual flag is set before the switch
                                                    // coroutine starts.
                                                    session.manualEngine = true
                                                    scope.launch {
                                                        session.forceTranscode(
                                                            provider, position
                                                        )
                                                    }
                                                }
                                            }

                                            else -> {
                                                // Any other value is looked up by Variant.number; an
                                                // unmatched value does nothing.
                                                val variant =
                                                    Variant.entries.firstOrNull { it.number == v }
                                                variant?.let {
                                                    val path = it.path
                                                    val engineId = it.engine
                                                    val dv = it.dolbyVision
                                                    val live = session.engine
                                                    val exo = live as? ExoEngine
                                                    // sameCodec is true when the live engine is not an
                                                    // ExoEngine, or when it already uses the variant's
                                                    // Dolby Vision decoder setting.
                                                    val sameCodec =
                                                        exo == null || exo.useDolbyVisionDecoder == dv
                                                    // An ExoEngine that already has the variant's id,
                                                    // has a path and has a matching decoder only changes
                                                    // its video path in place. Otherwise the engine is
                                                    // switched, and the Dolby Vision flag is passed only
                                                    // when the target id is "exo".
                                                    if (live?.id?.value == engineId && live is ExoEngine && path != null && sameCodec) {
                                                        live.pathMode = path
                                                        live.applyVideoPath()
                                                    } else
                                                        session.switchEngine(
                                                            engineId,
                                                            path,
                                                            if (engineId == "exo") dv else null
                                                        )
                                                }
                                            }
                                        }
                                    }
                                    // Because this branch comes first, DOWN with a tour active
                                    // moves to the next file instead of opening the drawer.
                                    key == NativeKeyEvent.KEYCODE_DPAD_DOWN && tour != null -> tour.onNextFile()
                                    key == NativeKeyEvent.KEYCODE_DPAD_LEFT -> {
                                        scrub(ui, playbackState, -1, repeat)
                                        // LEFT and RIGHT scrub one step and bring up the OSD with
                                        // focus on the timeline.
                                        showOsdAndFocus(timeline)
                                    }
                                    key == NativeKeyEvent.KEYCODE_DPAD_RIGHT -> {
                                        scrub(ui, playbackState, 1, repeat)
                                        showOsdAndFocus(timeline)
                                    }
                                    key == NativeKeyEvent.KEYCODE_DPAD_CENTER ||
                                        key == NativeKeyEvent.KEYCODE_ENTER ||
                                        key == NativeKeyEvent.KEYCODE_NUMPAD_ENTER -> {
                                        // Select toggles playback and brings up the OSD focused on
                                        // the play/pause button.
                                        session.togglePlayPause()
                                        showOsdAndFocus(playPause)
                                    }
                                    // The drawer stays closed until player info has loaded, but
                                    // the key is still consumed.
                                    key == NativeKeyEvent.KEYCODE_DPAD_DOWN -> openDrawer()
                                    // A plain UP with no tour only shows the OSD on play/pause; a
                                    // held UP gets here only when a next-episode prompt was passed
                                    // in.
                                    key == NativeKeyEvent.KEYCODE_DPAD_UP -> showOsdAndFocus(playPause)
                                    else -> return false
                                }
                            } else {
                                // With the OSD up, only the focused timeline is handled here;
                                // other keys go to the focused control.
                                if (!ui.timelineFocused) {
                                    // Returning false lets the focused control handle the key.
                                    return false
                                }
                                // On the focused timeline, select toggles playback and LEFT/RIGHT
                                // keep scrubbing without moving focus.
                                when (key) {
                                    NativeKeyEvent.KEYCODE_ENTER,
                                    NativeKeyEvent.KEYCODE_DPAD_CENTER -> session.togglePlayPause()
                                    NativeKeyEvent.KEYCODE_DPAD_LEFT -> scrub(ui, playbackState, -1, repeat)
                                    NativeKeyEvent.KEYCODE_DPAD_RIGHT -> scrub(ui, playbackState, 1, repeat)
                                    else -> return false
                                }
                            }
                            // Reached after every handled branch above, including the tour steps,
                            // so the key is consumed.
                            return true
                        }
                        // A blocking overlay, or a focused prompt or skip button, receives the key
                        // instead.
                        return false
                    }
                }
            }
        }
        // Media keys, UP navigation with the OSD up and swallowed held UP all end here and consume
        // the key.
        return true
    }

}
