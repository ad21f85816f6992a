/*
 * Loads a show page into a single state flow: the series details, seasons and episodes are fetched
 * together, turned into a page model of season rows, episode cards, a next-up index and a
 * play-button label, and published. A second step then fetches the next-up episode's streams,
 * keeps them in a shared field and derives the audio and subtitle chips from them. Track
 * selections read that same field, so they only have tracks to act on after a load has stored it.
 * Each selection updates the state at once and saves the choice to the playback preferences in the
 * background. The favourite toggle and the subtitle style go straight to their repositories.
 */
package ru.elnoto.sleepyowl.ui.series

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.common.plural
import ru.elnoto.sleepyowl.core.data.ImageUrls
import ru.elnoto.sleepyowl.core.data.LibraryRepository
import ru.elnoto.sleepyowl.core.data.SessionCache
import ru.elnoto.sleepyowl.core.data.WatchRepository
import ru.elnoto.sleepyowl.core.data.model.ItemDetails
import ru.elnoto.sleepyowl.core.data.model.ItemKind
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.core.data.model.MediaInfo
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.core.PlaybackPreferences
import ru.elnoto.sleepyowl.playback.core.TrackPick
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.details.MediaLabels
import ru.elnoto.sleepyowl.ui.details.TrackChoices
import ru.elnoto.sleepyowl.ui.details.audioChip
import ru.elnoto.sleepyowl.ui.menu.WatchTarget
import ru.elnoto.sleepyowl.ui.model.CardMapper

/** Show page: seasons, their episodes and the "next up" episode. */
class SeriesViewModel(
    private val seriesId: UUID,
    private val library: LibraryRepository,
    private val watch: WatchRepository,
    private val images: ImageUrls,
    private val cards: CardMapper,
    private val prefs: PlaybackPreferences,
    cache: SessionCache,
) : ViewModel() {

    /**
     * Starts in the loading state with no error, no page model, empty track lists and nothing
     * selected.
     */
    private val _state = MutableStateFlow(SeriesState(true, null, null, emptyList(), emptyList(), emptyList(), null, null, null, null))
    val state: StateFlow<SeriesState> = _state.asStateFlow()

    /** Streams of the next-up episode; source of the track choices. */
    private var media: MediaInfo? = null

    /** Current subtitle style from the playback preferences. */
    val subtitleStyle = prefs.subtitleStyle.stateIn(viewModelScope, SharingStarted.Eagerly, SubtitleStyle())

    init {
        viewModelScope.launch { load() }
        // Every emission of the cache invalidation flow reruns the whole load, so the page follows
        // changes made elsewhere in the session.
        viewModelScope.launch { cache.invalidations.collect { load() } }
    }

    /**
     * Seasons and episodes are requested concurrently with the series details; the
     * mapping to the page model runs on [Dispatchers.Default].
     */
    private suspend fun load() {
        try {
            // Inside this scope a failure in any of the three requests cancels the others and
            // reaches the catch below as one error.
            coroutineScope {
                val started = SystemClock.elapsedRealtime()
                val seasons = async { library.seasons(seriesId) }
                val episodes = async { library.episodes(seriesId) }
                val details = library.details(seriesId)
                val model = withContext(Dispatchers.Default) {
                    // Both lists are awaited only here, so they load while the details request is
                    // still running.
                    buildModel(details, seasons.await(), episodes.await())
                }
                _state.update { it.copy(loading = false, error = null, item = model) }
                Log.i("Series loaded in %d ms (%d episodes)", SystemClock.elapsedRealtime() - started, model.episodes.size)
                // Track labels come from the next-up episode's own streams.
                model.episodes.getOrNull(model.nextUp)?.let { next ->
                    val info = runCatching { library.details(next.id).media }.getOrNull()
                    // Stored for the later audio and subtitle selections; it stays null when the
                    // details lookup failed, and the chips then get no labels.
                    media = info
                    val (audio, subtitle) = info?.let { TrackChoices.initial(prefs, seriesId, it) } ?: Pair(null, null)
                    _state.update {
                        withTracks(
                            it.copy(
                                badges = MediaLabels.badges(info),
                                audio = TrackChoices.audio(info),
                                subtitles = TrackChoices.subtitles(info),
                            ),
                            info,
                            audio,
                            subtitle,
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the view model scope still stops the coroutine instead
            // of being logged as a load failure.
            throw e
        } catch (e: Exception) {
            Log.w(e, "Series: load failed")
            _state.update {
                // A failed reload keeps the page already shown; the error text is only set while
                // nothing has loaded yet.
                if (it.item == null) it.copy(loading = false, error = e.message ?: e.toString()) else it
            }
        }
    }

    private fun buildModel(details: ItemDetails, seasons: List<ItemSummary>, episodes: List<ItemSummary>): SeriesModel {
        val series = details.summary
        val seriesName = series.name
        // Specials (season 0) go last.
        val sortedSeasons = seasons.sortedBy { if (it.seasonNumber == 0) 1 else 0 }
        val bySeason = episodes.groupBy { it.seasonId }
        // Seasons without any episodes are dropped, so every group below has at least one episode.
        val groups = sortedSeasons.mapNotNull { season ->
            bySeason[season.id]?.takeIf { it.isNotEmpty() }?.let { season to it }
        }
        // Indices into this flat list also index episodeList, because both are built from the same
        // groups in the same order.
        val flat = groups.flatMap { it.second }

        // For example, with five season-1 episodes where index 2 has the latest lastPlayedAt and
        // is played, the pick is the first unplayed index after 2; if index 2 is unfinished, it is
        // 2 itself; if nothing is ever played, it is the first unplayed one, or else the first
        // episode.
        val nextUp = if (flat.isEmpty()) {
            -1
        } else {
            // Specials are considered only when the show has nothing else.
            val regular = flat.indices.filter { (flat[it].seasonNumber ?: 1) > 0 }.ifEmpty { flat.indices.toList() }
            val lastPlayed = regular
                .filter { flat[it].user.lastPlayedAt != null }
                .maxByOrNull { flat[it].user.lastPlayedAt!! }
            val afterLast = when {
                lastPlayed == null -> null
                !flat[lastPlayed].user.played -> lastPlayed
                else -> regular.firstOrNull { it > lastPlayed && !flat[it].user.played }
            }
            afterLast ?: regular.firstOrNull { !flat[it].user.played } ?: regular.first()
        }

        val episodeList = ArrayList<SeriesEpisode>(flat.size)
        val seasonRows = ArrayList<SeriesSeason>(groups.size)
        // Row positions count a header for every season followed by its episodes.
        var row = 0
        // Row positions run across all seasons: three episodes in the first season take rows 1–3
        // after header row 0, and the next header is row 4.
        groups.forEachIndexed { seasonIndex, (season, items) ->
            val start = episodeList.size
            val headerRow = row++
            items.forEachIndexed { index, ep ->
                val episodeRow = row++
                val isNext = ep === flat.getOrNull(nextUp)
                val user = ep.user
                // Falls back to the season's own number, then to 0.
                val seasonNumber = ep.seasonNumber ?: season.seasonNumber ?: 0
                // With no episode number, the 1-based position in the season is used.
                val number = ep.episodeNumber ?: (index + 1)
                // A double episode with end 4 after 3 shows as "3–4"; otherwise the number is
                // zero-padded, so 3 becomes "03".
                val numberLabel = ep.episodeNumberEnd?.takeIf { it > number }?.let { "$number–$it" }
                    ?: "%02d".format(number)
                // Progress is dropped for played episodes, so a watched episode is never shown as
                // in progress.
                val progress = user.progress.takeUnless { user.played }
                // The branch order sets priority: watched beats in progress, which beats next up,
                // which beats new.
                val state = when {
                    user.played -> EpisodeState.Watched
                    progress != null -> EpisodeState.InProgress
                    isNext -> EpisodeState.Next
                    cards.isNew(ep) -> EpisodeState.New
                    else -> EpisodeState.None
                }
                // Runtime is rounded to whole minutes: 2,700,000 ms gives "45 мин".
                val duration = ep.runtimeMs?.let { "${(it / 60000.0).roundToInt()} мин" }
                val premiere = ep.premiereAt?.let {
                    DateFormat.format(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()))
                }
                val target = WatchTarget(
                    id = ep.id,
                    kind = ItemKind.Episode,
                    title = seriesName,
                    subtitle = "S$seasonNumber · E$number · ${ep.name}",
                    played = user.played,
                    progress = progress,
                )
                episodeList.add(
                    SeriesEpisode(
                        "ep/${ep.id}",
                        ep.id,
                        seasonIndex,
                        episodeRow,
                        "S$seasonNumber·E$numberLabel",
                        "СЕЗОН $seasonNumber · СЕРИЯ $number",
                        ep.name,
                        listOfNotNull(duration, premiere).joinToString(" · ").ifEmpty { null },
                        duration,
                        premiere,
                        ep.overview,
                        cards.image(ep.primary ?: ep.thumb ?: ep.backdrop, 200f, 112.5f),
                        progress,
                        state,
                        if (progress != null) user.positionMs else 0L,
                        target,
                    ),
                )
            }
            // A view of the episodes just added for this season.
            val seasonEpisodes = episodeList.subList(start, episodeList.size)
            val watched = seasonEpisodes.count { it.state == EpisodeState.Watched }
            val number = season.seasonNumber
            val title = if (number != null && number > 0) "Сезон $number" else season.name
            // With every episode watched the badge is "✓"; with none watched and all new it is
            // "новый"; otherwise a count such as "2/5".
            val badge = when {
                watched == seasonEpisodes.size -> "✓"
                watched == 0 && seasonEpisodes.all { it.state == EpisodeState.New } -> "новый"
                else -> "$watched/${seasonEpisodes.size}"
            }
            val short = if (number != null && number > 0) "S$number" else "SP"
            // Focus the episode in progress or next up, else the first unwatched one.
            val focus = seasonEpisodes
                .indexOfFirst { it.state == EpisodeState.InProgress || it.state == EpisodeState.Next }
                .takeIf { it >= 0 }
                ?: seasonEpisodes.indexOfFirst { it.state != EpisodeState.Watched }.takeIf { it >= 0 }
                ?: 0
            // The focus index is stored as start + focus, a position in the whole episode list,
            // not one within the season.
            seasonRows.add(
                SeriesSeason(
                    "season/${season.id}",
                    title,
                    badge,
                    "$short · $watched/${seasonEpisodes.size}",
                    start,
                    seasonEpisodes.size,
                    start + focus,
                    headerRow,
                    groupTarget(season.id, ItemKind.Season, seriesName, title, seasonEpisodes),
                ),
            )
        }

        val nextEpisode = episodeList.getOrNull(nextUp)
        // Specials are not counted as seasons; a season without a number counts as regular.
        val seasonCount = groups.count { (it.first.seasonNumber ?: 1) > 0 }
        val meta = listOf(
            "СЕРИАЛ",
            "$seasonCount " + plural(seasonCount, "СЕЗОН", "СЕЗОНА", "СЕЗОНОВ"),
            "${flat.size} " + plural(flat.size, "СЕРИЯ", "СЕРИИ", "СЕРИЙ"),
        ).joinToString(" · ")
        // Locale.US keeps a decimal point, so 7.46 becomes "★ 7.5".
        val rating = series.communityRating?.let { "★ %.1f".format(Locale.US, it.toFloat()) }
        // Keeps a trailing age mark such as "16+" at the end of the rating string, or the whole
        // string when there is none.
        val age = series.officialRating?.let { official ->
            Regex("(\\d{1,2}\\+)$").find(official)?.value ?: official
        }
        val year = series.year?.toString()
        val genres = series.genres.take(3).joinToString(", ").ifEmpty { null }
        val poster = cards.image(series.primary, 90f, 135f)
        val backdrop = series.backdrop?.let { images.url(it, cards.px(672f), cards.px(378f), 80) }
        val playLabel = if (nextEpisode != null) {
            val nextSummary = flat[nextUp]
            // Turns the code "S1·E03" into "S1 E3"; a range label such as "3–4" passes through
            // unchanged.
            val code = Regex("E0(\\d)").replace(nextEpisode.code.replace("·", " "), "E$1")
            when (nextEpisode.state) {
                EpisodeState.InProgress -> {
                    // Remaining minutes treat progress as the watched fraction of the runtime: 0.4
                    // of 45 minutes leaves 27.
                    val left = nextSummary.runtimeMs?.let {
                        ((1f - (nextEpisode.progress ?: 0f)) * it.toFloat() / 60000f).roundToInt()
                    }
                    "Продолжить $code" + (left?.let { " · ещё $it мин" } ?: "")
                }
                else -> "Смотреть $code" + (nextEpisode.duration?.let { " · $it" } ?: "")
            }
        } else {
            "Смотреть"
        }
        // A next-up index of -1 (no episodes) is reported as 0.
        return SeriesModel(
            series.id,
            meta,
            series.name,
            rating,
            age,
            year,
            genres,
            poster,
            backdrop,
            series.user.favorite,
            groupTarget(series.id, ItemKind.Series, seriesName, null, episodeList),
            seasonRows,
            episodeList,
            if (nextUp < 0) 0 else nextUp,
            playLabel,
        )
    }

    /**
     * The state changes right away; the preference is only written when the index matches an audio
     * track of the stored media.
     */
    fun selectAudio(index: Int?) {
        _state.update { withTracks(it, media, index, it.selectedSubtitle) }
        viewModelScope.launch {
            val track = media?.audio?.firstOrNull { it.index == index } ?: return@launch
            prefs.rememberAudio(seriesId, TrackPick(track.language, track.name, track.codec))
        }
    }

    /**
     * Unlike audio, a null pick is still saved whenever no subtitle track matches, including when
     * the index is null.
     */
    fun selectSubtitle(index: Int?) {
        _state.update { withTracks(it, media, it.selectedAudio, index) }
        viewModelScope.launch {
            val pick = media?.subtitles?.firstOrNull { it.index == index }
                ?.let { TrackPick(it.language, it.name, it.codec) }
            prefs.rememberSubtitle(seriesId, pick)
        }
    }

    /** Flips the favourite flag optimistically and reverts it when the request fails. */
    fun toggleFavorite() {
        // Does nothing until a page model has loaded.
        val item = _state.value.item ?: return
        val value = !item.favorite
        // The flag is shown flipped before the request is sent.
        _state.update { it.copy(item = it.item?.copy(favorite = value)) }
        viewModelScope.launch {
            try {
                watch.setFavorite(seriesId, value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(e, "Series: favourite failed")
                // Restores the value from before the toggle.
                _state.update { it.copy(item = it.item?.copy(favorite = !value)) }
            }
        }
    }

    fun setSubtitleStyle(style: SubtitleStyle) {
        viewModelScope.launch { prefs.setSubtitleStyle(style) }
    }

    /**
     * Shared helpers that build targets, routes and track labels from values passed in, without
     * the view model's own state.
     */
    companion object {
        private val DateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy")

        /**
         * Builds the menu target for a whole season or series from the episode states already
         * worked out.
         */
        private fun groupTarget(
            id: UUID,
            kind: ItemKind,
            title: String,
            subtitle: String?,
            episodes: List<SeriesEpisode>,
        ): WatchTarget {
            val watched = episodes.count { it.state == EpisodeState.Watched }
            // An empty list never counts as fully played.
            val complete = episodes.isNotEmpty() && watched == episodes.size
            val hasProgress = episodes.any { it.state == EpisodeState.InProgress }
            // Started is set by any in-progress episode, whatever the watched count.
            return WatchTarget(
                id = id,
                kind = kind,
                title = title,
                subtitle = subtitle,
                played = complete,
                episodes = episodes.size,
                watchedEpisodes = watched,
                started = hasProgress,
            )
        }

        /** Player route for an episode; watched episodes start from the beginning. */
        fun player(episode: SeriesEpisode): Screen.Player =
            Screen.Player(episode.id, startPositionMs = if (episode.state == EpisodeState.Watched) 0L else episode.resumeMs)

        /** Applies the chosen track indices and their chip labels to the state. */
        private fun withTracks(state: SeriesState, media: MediaInfo?, audio: Int?, subtitle: Int?): SeriesState =
            state.copy(
                selectedAudio = audio,
                selectedSubtitle = subtitle,
                audioLabel = media?.takeIf { it.audio.isNotEmpty() }?.let { audioChip(it, audio) },
                subtitleLabel = media?.takeIf { it.subtitles.isNotEmpty() }?.let {
                    // Labels are only made when the media has subtitle tracks; null means
                    // subtitles are off, an unknown index shows "Субтитры выкл", and a found track
                    // uses its language label, then its name, then "Субтитры".
                    when (subtitle) {
                        null -> "без субтитров"
                        else -> it.subtitles.firstOrNull { s -> s.index == subtitle }
                            ?.let { track -> MediaLabels.language(track.language) ?: track.name ?: "Субтитры" }
                            ?: "Субтитры выкл"
                    }
                },
            )
    }
}
