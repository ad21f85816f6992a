package ru.elnoto.sleepyowl.ui.search

import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.core.PlaybackDefaults
import ru.elnoto.sleepyowl.ui.series.SeriesViewModel
import ru.elnoto.sleepyowl.ui.settings.SettingsViewModel

suspend fun SearchViewModel.addToHistory(value: String) {
    history.add(value)
}

suspend fun SeriesViewModel.saveSeriesSubtitleStyle(style: SubtitleStyle) {
    prefs.setSubtitleStyle(style)
}

/**
 * done() runs only after logout returns; if logout throws, done is never called.
 */
suspend fun SettingsViewModel.logoutThen(done: () -> Unit) {
    session.logout()
    done()
}

suspend fun SettingsViewModel.forgetSession(userId: String) {
    session.forget(userId)
}

suspend fun SettingsViewModel.saveDefaults(defaults: PlaybackDefaults) {
    prefs.setDefaults(defaults)
}

suspend fun SettingsViewModel.saveSettingsSubtitleStyle(style: SubtitleStyle) {
    prefs.setSubtitleStyle(style)
}
