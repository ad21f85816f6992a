package ru.elnoto.sleepyowl.playback.api

import java.io.IOException

import org.jellyfin.sdk.model.api.DeviceProfile
import org.jellyfin.sdk.model.api.MediaSourceInfo

/**
 * A playback engine provider: what it can evaluate and how to create an engine.
 */
interface EngineProvider {
    val id: EngineId

    val priority: Int

    val displayName: String

    /** Device profile this engine reports for the given device capabilities. */
    fun deviceProfile(caps: DeviceCapabilities): DeviceProfile

    /** This engine's verdict over [source] for [selection] on the given device. */
    fun evaluate(source: MediaSourceInfo, selection: StreamSelection, caps: DeviceCapabilities): Verdict

    /** Create an engine instance. */
    @Throws(IOException::class)
    fun create(caps: DeviceCapabilities): PlaybackEngine
}
