package ru.elnoto.sleepyowl.ui.details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.data.ImageUrls
import ru.elnoto.sleepyowl.core.data.LibraryRepository
import ru.elnoto.sleepyowl.core.data.SessionCache
import ru.elnoto.sleepyowl.core.data.WatchRepository
import ru.elnoto.sleepyowl.core.data.model.ItemDetails
import ru.elnoto.sleepyowl.core.data.model.ItemKind
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.core.data.model.MediaInfo
import ru.elnoto.sleepyowl.core.data.model.PersonKind
import ru.elnoto.sleepyowl.playback.api.StreamSelection
import ru.elnoto.sleepyowl.playback.core.PlaybackPreferences
import ru.elnoto.sleepyowl.playback.core.TrackPick
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.model.CardMapper

class DetailsViewModel(
    private val itemId: UUID,
    private val library: LibraryRepository,
    private val watch: WatchRepository,
    private val images: ImageUrls,
    private val cards: CardMapper,
    private val prefs: PlaybackPreferences,
    cache: SessionCache,
) : ViewModel() {

    private val _state = MutableStateFlow(DetailsState(true, null, null, null, null, emptyList()))
    val state: StateFlow<DetailsState> = _state.asStateFlow()

    private var media: MediaInfo? = null
    /** Series id (or the item's own) keying the remembered tracks — player and selectors must share it. */
    private var memoryKey: UUID = itemId
    /** True once a track was picked for this item — a later reload must not re-resolve. */
    private var tracksChosen = false

    /** Similar cards mapped to their navigation targets. */
    var similarTargets: Map<String, Screen> = emptyMap()

    init {
        viewModelScope.launch {
            // Every library refresh reruns load(), so a reload must not wipe state the user
            // already set; see the track guard below.
            load()
        }
        viewModelScope.launch {
            cache.invalidations.collect { load() }
        }
    }

    /**
     * One load: details first, then the initial tracks, then the similar row (skipped for
     * episodes). A failure only surfaces as an error while nothing is shown yet.
     */
    suspend fun load() {
        try {
            coroutineScope {
                // Starts the similar fetch alongside details. A failure here is held until awaited,
                // and episodes cancel the fetch unused.
                val similarDeferred = async { runCatching { library.similar(itemId) } }
                val details = library.details(itemId)
                val item = withContext(Dispatchers.Default) { details.toModel(images) }
                val mediaInfo = details.media
                media = mediaInfo
                memoryKey = details.summary.seriesId ?: itemId
                val tracks = mediaInfo?.let { TrackChoices.initial(prefs, memoryKey, it) }
                // Re-resolved tracks replace the current ones unless the user picked a track and
                // details were already shown. On the first load both defaults from prefs apply.
                _state.update {
                    it.copy(
                        loading = false,
                        error = null,
                        item = item,
                        audio = if (tracksChosen && it.item != null) it.audio else tracks?.first,
                        subtitle = if (tracksChosen && it.item != null) it.subtitle else tracks?.second,
                    )
                }
                val similar = if (details.summary.kind == ItemKind.Episode) {
                    similarDeferred.cancel()
                    emptyList()
                } else {
                    similarDeferred.await().getOrThrow()
                }
                val mapped = withContext(Dispatchers.Default) {
                    // Keyed by card key, so equal keys share one entry and the last summary wins.
                    // Insertion order follows the similar list.
                    val targets = LinkedHashMap<String, Screen>()
                    similar.mapTo(ArrayList()) {
                        cards.poster("similar", it.summary).also { card -> targets[card.key] = CardMapper.target(it.summary) }
                    } to targets
                }
                // Targets are stored before the row is published, so a shown card always has its
                // target.
                similarTargets = mapped.second
                _state.update { it.copy(similar = mapped.first) }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the scope ends the load instead of showing an error.
            throw e
        } catch (e: Exception) {
            Log.w(e, "Details: load failed")
            // Falls back to the exception's text when it has no message.
            _state.update { if (it.item == null) it.copy(loading = false, error = e.message ?: "$e") else it }
        }
    }

    /**
     * The player screen for this item: from the start or the resume point, with the current track
     * selection. Null while details haven't loaded.
     */
    fun player(fromStart: Boolean): Screen.Player? {
        val current = _state.value
        val item = current.item ?: return null
        return Screen.Player(
            item.id,
            startPositionMs = if (fromStart) 0L else item.resumeMs,
            streams = StreamSelection(current.audio, current.subtitle),
        )
    }

    /** Picks an audio track and remembers it for the series. */
    fun selectAudio(index: Int?) {
        // Set before the state update so a reload running concurrently keeps this pick.
        tracksChosen = true
        _state.update { it.copy(audio = index) }
        viewModelScope.launch {
            // A null index or an index not in media remembers nothing for audio.
            val track = media?.audio?.firstOrNull { it.index == index } ?: return@launch
            prefs.rememberAudio(memoryKey, TrackPick(track.language, track.name, track.codec))
        }
    }

    /** Picks a subtitle track (or none) and remembers it for the series. */
    fun selectSubtitle(index: Int?) {
        tracksChosen = true
        _state.update { it.copy(subtitle = index) }
        viewModelScope.launch {
            val track = media?.subtitles?.firstOrNull { it.index == index }
            // Unlike audio, an unmatched or null index is remembered as "no subtitle".
            prefs.rememberSubtitle(memoryKey, track?.let { TrackPick(it.language, it.name, it.codec) })
        }
    }

    fun togglePlayed() = toggle(
        { it.played },
        { item, played -> item.copy(played = played) },
    ) { watch.setPlayed(itemId, it) }

    fun toggleFavorite() = toggle(
        { it.favorite },
        { item, favorite -> item.copy(favorite = favorite) },
    ) { watch.setFavorite(itemId, it) }

    /**
     * Flip the flag, push it to the server, revert on failure. No-op when not loaded.
     * @param flag current value of the flag.
     * @param apply copy of the model with the flag set (and any derived fields).
     * @param call server round-trip.
     */
    private fun toggle(
        flag: (DetailsModel) -> Boolean,
        apply: (DetailsModel, Boolean) -> DetailsModel,
        call: suspend (Boolean) -> Unit,
    ) {
        val item = _state.value.item ?: return
        val next = !flag(item)
        // Optimistic: the flipped value shows before the server answers. Example: played false
        // shows true at once.
        _state.update { it.copy(item = it.item?.let { current -> apply(current, next) }) }
        viewModelScope.launch {
            try {
                call(next)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(e, "Details: update failed")
                // Reverts by applying !next to the current item rather than restoring a snapshot,
                // so fields changed meanwhile survive. Example: a failed set to true puts false
                // back.
                _state.update { it.copy(item = it.item?.let { current -> apply(current, !next) }) }
            }
        }
    }

    /**
     * The page model of the loaded item: facts, a 220×330 poster and a 672×378 backdrop as the
     * hero draws them, the resume point, file badges, the track menus and the cast.
     */
    private fun ItemDetails.toModel(images: ImageUrls): DetailsModel {
        val item = summary
        val user = item.user
        val isEpisode = item.kind == ItemKind.Episode
        val label = kindLabel(item)
        val fileLine = media?.let { info ->
            // "MKV · HEVC · 14.2 ГБ"; unknown parts are left out.
            listOfNotNull(
                info.container?.uppercase(Locale.ROOT),
                MediaLabels.videoCodec(info.video?.codec),
                info.sizeBytes?.let { "%.1f ГБ".format(Locale.US, it / 1_073_741_824.0) },
            ).joinToString(" · ").ifEmpty { null }
        }
        // Minutes left from the saved position; null without a runtime or a position.
        val remaining = item.runtimeMs?.takeIf { user.positionMs > 0L }
            ?.let { ((it - user.positionMs) / 60_000).toInt() }
            ?.takeIf { it > 0 }
        val cast = people.map { person ->
            CastModel(
                "${person.kind}/${person.id}",
                person.name,
                person.role ?: when (person.kind) {
                    PersonKind.Director -> "Режиссёр"
                    PersonKind.Writer -> "Сценарист"
                    PersonKind.Producer -> "Продюсер"
                    else -> null
                },
                // First letters of the first two words: "Anna Maria Lee" gives "AM".
                person.name.split(' ').filter(String::isNotBlank).take(2).joinToString("") { it.take(1).uppercase() },
                cards.image(person.image, 39f, 39f),
                person.id,
            )
        }
        return DetailsModel(
            item.id,
            label,
            item.name,
            if (isEpisode) item.seriesName else tagline ?: originalTitle,
            // Locale.US keeps a decimal point whatever the device locale, e.g. "★ 7.4".
            item.communityRating?.let { "★ %.1f".format(Locale.US, it.toFloat()) },
            item.officialRating?.let { official -> Regex("(\\d{1,2}\\+)$").find(official)?.value ?: official },
            item.year?.toString(),
            MediaLabels.runtime(item.runtimeMs),
            item.genres.take(3).joinToString(", ").ifEmpty { null },
            item.overview,
            // An episode shows its show's poster, as the cards do.
            cards.image(if (isEpisode) item.seriesPrimary ?: item.primary else item.primary, 220f, 330f),
            item.backdrop?.let { images.url(it, cards.px(672f), cards.px(378f), 80) },
            MediaLabels.badges(media),
            fileLine,
            user.positionMs,
            remaining,
            user.favorite,
            user.played,
            TrackChoices.audio(media),
            TrackChoices.subtitles(media),
            "В ролях",
            cast,
        )
    }
}

/** The line above an item's title: an episode is titled by its own name, with its numbers above and its show below. */
internal fun kindLabel(item: ItemSummary): String = when (item.kind) {
    ItemKind.Episode -> listOfNotNull(item.seasonNumber?.let { "СЕЗОН $it" }, item.episodeNumber?.let { "СЕРИЯ $it" })
        .joinToString(" · ").ifEmpty { "СЕРИЯ" }
    ItemKind.Movie -> "ФИЛЬМ"
    else -> "ВИДЕО"
}
