/*
 * Renders a two-option panel that decides whether the Exo engine uses its Dolby Vision decoder.
 * Picking an option writes that flag, restarts the playback session with the given engine, and
 * then calls the supplied callback.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.elnoto.sleepyowl.playback.api.PlaybackEngine
import ru.elnoto.sleepyowl.playback.core.PlaybackSession
import ru.elnoto.sleepyowl.playback.exo.ExoEngine

// Выбор режима Dolby Vision
internal class PlayerScreenDolbyVisionLambda(
    private val engine: ExoEngine,
    private val session: PlaybackSession,
    private val engine1: PlaybackEngine,
    private val function: () -> Unit
) : @Composable (
    ColumnScope.() -> Unit
) {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Exactly one entry is marked selected, following the current flag.
        val dolbyPanelChoices = listOf(
            PanelChoice("dv/false", "Базовый слой", "HDR10 / HDR10+", !engine.useDolbyVisionDecoder),
            PanelChoice("dv/true", "DV-декодер", "режим Dolby Vision ТВ", engine.useDolbyVisionDecoder)
        )

        val dolbySelectHandler = remember(engine, session, engine1, function) {
            fun(id: String) {
                // Any id other than dv/true, including dv/false, turns the decoder off.
                val enabled = id == "dv/true"
                engine.useDolbyVisionDecoder = enabled
                session.restart(engine1)
                function()
            }
        }

        PanelList(choices = dolbyPanelChoices, onSelect = dolbySelectHandler)
    }
}
