package ru.elnoto.sleepyowl.playback.core

import kotlinx.coroutines.flow.update
import ru.elnoto.sleepyowl.playback.api.EngineProvider
import ru.elnoto.sleepyowl.playback.api.PlaybackEngine
import ru.elnoto.sleepyowl.playback.api.VideoPathSwitchable

/**
 * Перезапускает воспроизведение на другом движке без авто-отката; любая ошибка уходит в [fail].
 */
@Suppress("SwallowedException")
suspend fun PlaybackSession.switchEngine(provider: EngineProvider, engine: PlaybackEngine, target: Long) {
    // Any exception from the launch, including one thrown by reading engine.id, ends in fail, and
    // no other engine is tried.
    runCatching {
        val id = engine.id
        launchEngine(provider, target, autoFallback = false, kind = "$id не умеет перематывать этот файл")
    }.onFailure { fail("Не удалось переключиться", it) }
}

/**
 * Same flow as switchEngine, but the kind label is the raw engineId.
 */
@Suppress("SwallowedException")
suspend fun PlaybackSession.switchQuality(provider: EngineProvider, engineId: String, target: Long) {
    runCatching {
        launchEngine(provider, target, autoFallback = false, kind = engineId)
    }.onFailure { fail("Не удалось сменить качество", it) }
}

/**
 * Ручной выбор движка: сбрасывает перебор, запоминает выбранный режим видео и Dolby Vision
 * и запускает выбранный движок без авто-отката.
 */
suspend fun PlaybackSession.switchManually(
    mode: VideoPathSwitchable.Mode?,
    dolbyVision: Boolean?,
    engineId: String,
    target: Long
) {
    // Reset the search state and store the chosen mode before launching.
    tried.clear()
    transcodeTried = false
    nextVideoPath = mode
    nextDolbyVision = dolbyVision
    manualEngine = true
    _state.update {
        it.copy(manualChoiceActive = true)
    }
    // Unlike the two functions above, errors from here propagate to the caller.
    val provider = selector.provider(engineId)
    launchEngine(provider, target, autoFallback = false, kind = "выбран вручную")
}
