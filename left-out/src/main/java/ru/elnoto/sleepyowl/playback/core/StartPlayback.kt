package ru.elnoto.sleepyowl.playback.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import ru.elnoto.sleepyowl.playback.api.EngineId
import ru.elnoto.sleepyowl.playback.api.StreamSelection
import java.util.UUID

/**
 * Loads the item and its first media source, applies the stored preferences, resolves the stream
 * selection and start position, ranks the engines and launches the forced or top-ranked one.
 */
internal suspend fun PlaybackSession.startPlayback(
    itemId: UUID, streams: StreamSelection?, startFraction: Double?, startPositionMs: Long, forcedEngine: EngineId?,
) {
    try {
        val jf = session
        val user = jf.requireSession()
        jf.refreshLocalAddress()
        // The previous request is disposed before the new item is loaded.
        withContext(Dispatchers.Default) { disposeRequest() }
        item = jf.call { getItem(user, itemId) }
        // An item with no media sources stops here and is reported through fail; only the first
        // source is ever used.
        source = item.mediaSources?.firstOrNull() ?: error("У элемента нет медиаисточников")
        // first() reads a single snapshot of the preferences, so later changes don't reach this
        // start.
        subtitleStyle = prefs.subtitleStyle.first()
        defaults = prefs.defaults.first()
        // Seed the max bitrate from the user defaults unless one was already set.
        if (!maxBitrateSet) {
            maxBitrate = defaults.maxBitrate
            _state.update { it.copy(bitrateCapBps = maxBitrate) }
        }
        // An explicit selection wins, then a remembered one, then the source's default audio and
        // subtitle indexes.
        selection = streams ?: rememberedSelection()
            ?: StreamSelection(source.defaultAudioStreamIndex, source.defaultSubtitleStreamIndex)
        // A fraction of the runtime, when given, replaces the start position.
        val resume = startFraction?.let { (((item.runTimeTicks ?: 0L) / 10_000L) * it).toLong() }
            ?: startPositionMs
        ranking = selector.rank(source, selection, probe.capabilities)
        _state.update {
            it.copy(title = item.name.orEmpty(), itemId = item.id, seriesId = item.seriesId, source = source,
                selection = selection, ranking = ranking.map { r -> r.provider.id to r.verdict })
        }
        log("Ранжирование: " + ranking.joinToString { "${it.provider.id}:${it.verdict}" })

        // An empty ranking makes first() throw, which the catch reports through fail.
        val pick = forcedEngine?.let(selector::provider) ?: ranking.first().provider
        val reason = if (forcedEngine != null) "выбран вручную" else ranking.first().verdict.describe()
        manualEngine = forcedEngine != null
        _state.update { it.copy(manualEngine = manualEngine) }
        launchEngine(pick, resume, false, reason)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) { fail("Не удалось начать воспроизведение", t) }
}
