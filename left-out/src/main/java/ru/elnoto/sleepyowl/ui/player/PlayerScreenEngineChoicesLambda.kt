/*
 * Builds the engine picker: an Auto entry followed by one entry per provider known to the view
 * model's selector. A selection is routed to the playback session, and then the supplied callback
 * runs.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.elnoto.sleepyowl.playback.core.PlaybackSession
import ru.elnoto.sleepyowl.playback.core.PlaybackUiState

// Выбор движка воспроизведения
internal class PlayerScreenEngineChoicesLambda(
    private val state: PlaybackUiState,
    private val model: PlayerViewModel,
    private val session: PlaybackSession,
    private val function: () -> Unit
) : @Composable (
    ColumnScope.() -> Unit
) {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Auto is selected when no engine is set manually. A provider entry is selected only in
        // manual mode and only when its id equals the current engine. Providers are sorted by
        // display name, so providers named B and A give the order Auto, A, B.
        val choices = listOf(
            PanelChoice(
                id = "engine/auto",
                label = "Авто",
                hint = "выбор по файлу",
                selected = !state.manualEngine
            )
        ) + model.selector.providers
            .sortedBy { it.displayName }
            .map { provider ->
                PanelChoice(
                    id = "engine/${provider.id.value}",
                    label = provider.displayName,
                    selected = state.manualEngine && state.engine == provider.id
                )
            }

        val handleSelect = remember(session, function) {
            { id: String ->
                when {
                    id == "engine/auto" -> {
                        session.useAutoEngine()
                        function()
                    }

                    // This runs after the exact auto check because engine/auto also has the
                    // prefix. The rest of the id goes to useEngine, so engine/exo passes exo. Ids
                    // without the prefix are ignored.
                    id.startsWith("engine/") -> {
                        session.useEngine(id.removePrefix("engine/"))
                        function()
                    }

                    else -> {}
                }
            }
        }

        PanelList(choices, onSelect = handleSelect)
    }
}
