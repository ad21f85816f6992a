package ru.elnoto.sleepyowl.playback.core

import ru.elnoto.sleepyowl.playback.api.EngineProvider
import ru.elnoto.sleepyowl.playback.api.Verdict

/** Провайдер движка с его вердиктом. */
data class RankedEngine(
    val provider: EngineProvider,
    val verdict: Verdict,
)
