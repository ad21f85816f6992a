package ru.elnoto.sleepyowl.playback.core

/** При уходе приложения в фон: отправка прогресса и сигнал об изменении пользовательских данных. */
internal suspend fun PlaybackSession.pauseInBackgroundAndEmit() {
    pauseInBackgroundReport()
    // Emitted after the report returns, so listeners reload data that already has this position.
    session._userDataChanges.tryEmit(item.id)
}

private suspend fun PlaybackSession.pauseInBackgroundReport() {
    reportProgress()
}
