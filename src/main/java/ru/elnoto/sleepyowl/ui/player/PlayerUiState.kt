package ru.elnoto.sleepyowl.ui.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import java.util.UUID

class PlayerUiState {
    /**
     * Only osd is snapshot state; hasFocus, skipFocused and promptFocused are plain fields, so
     * writing them triggers no recomposition.
     */
    var osd by mutableStateOf(true); var hasFocus = false; var skipFocused = false; var promptFocused = false;
    /** Whether the side drawer is open. */
    var drawer by mutableStateOf(false)
    /** Focus to restore when the side panel closes. */
    var panelFrom: FocusRequester? = null
    /** Back already consumed this press. */
    var backPressed = false
    /** Index into [TOUR_VARIANTS] of the engine set-up the debug tour switched to last. */
    var tourStep = 0
    /** Requester the next focus request targets. */
    var focusTarget: FocusRequester? = null
    val root = FocusRequester(); val playPause = FocusRequester(); val timeline = FocusRequester()
    val panelInitial = FocusRequester(); val drawerInitial = FocusRequester(); val errorButton = FocusRequester()
    val nextPlay = FocusRequester() // "play next episode" button
    val skipButton = FocusRequester() // segment skip button
    /**
     * One requester per PlayerPanel entry, fixed when this state is built.
     */
    val chips = PlayerPanel.entries.associateWith { FocusRequester() }
    var panel by mutableStateOf<PlayerPanel?>(null);
    /** Bumped on every focus request. */
    var focusVersion by mutableIntStateOf(0)
    /**
     * focusTarget is not observable, so bumping focusVersion is what lets a repeated request for
     * the same target still be seen.
     */
    fun focus(target: FocusRequester) { focusTarget = target; focusVersion++ }
    var activity by mutableIntStateOf(0)
    var timelineFocused by mutableStateOf(false)
    var scrubTarget by mutableStateOf<Long?>(null)
    var scrubVersion by mutableIntStateOf(0)
    var panelRevision by mutableIntStateOf(0)
    var debugMenu by mutableStateOf(false)
    var nextDismissedFor by mutableStateOf<UUID?>(null)
    var nextFrom by mutableStateOf<NextEpisode?>(null)
    /** Segments already skipped. */
    var skipped by mutableStateOf(SegmentSet())
    /** Segments seeked into. */
    var seekedInto by mutableStateOf(SegmentSet())
    /** Segments whose skip button is hidden. */
    var skipHidden by mutableStateOf(SegmentSet())
    var notice by mutableStateOf<Pair<String, UUID>?>(null)
    /** Bumped per notice. */
    var noticeVersion by mutableIntStateOf(0)
}
