/*
 * Turns library data into the player's display models. buildSeasonEpisodes lays out the current
 * season and the neighbouring episodes from the whole series list. buildPlayerInfo fills the
 * header and the "about" card from item details. setEditing is a separate Compose helper for a
 * text field.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.ui.platform.SoftwareKeyboardController
import java.util.Locale
import ru.elnoto.sleepyowl.core.data.model.ItemDetails
import ru.elnoto.sleepyowl.core.data.model.ItemKind
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.core.data.model.PersonKind
import ru.elnoto.sleepyowl.ui.components.TextInputState
import ru.elnoto.sleepyowl.ui.details.CastModel
import ru.elnoto.sleepyowl.ui.details.MediaLabels
import ru.elnoto.sleepyowl.ui.details.kindLabel
import ru.elnoto.sleepyowl.ui.model.CardMapper

/**
 * Russian plural for the episode count: 1 and 21 give "серия", 3 and 24 give "серии", while 5, 11
 * and 13 give "серий", because 11–14 are excluded by their last two digits.
 */
private fun pluralSeries(n: Int): String {
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
        mod10 == 1 && mod100 != 11 -> "серия"
        mod10 in 2..4 && mod100 !in 12..14 -> "серии"
        else -> "серий"
    }
}

/** Список серий сезона текущего элемента и соседние серии. */
internal fun buildSeasonEpisodes(
    cards: CardMapper,
    summary: ItemSummary,
    all: List<ItemSummary>,
): SeasonEpisodes {
    // idx is -1 when the current item is missing from all. Both neighbour lookups then fall back
    // to null: the next one is blocked by idx >= 0, since getOrNull(0) alone would still find an
    // item.
    val idx = all.indexOfFirst { it.id == summary.id }
    // Only the list of episodes shown is limited to the season. Previous and next come from the
    // full series order, so next can be the first episode of the following season.
    val seasonEps = all.filter { it.seasonId == summary.seasonId }
    // For example, three season episodes with one played give the stat "3 серии · 1 просмотрено".
    // Episode 7 is numbered "E07".
    return SeasonEpisodes(
        currentId = summary.id,
        title = listOfNotNull(
            summary.seasonNumber?.let { "СЕЗОН $it" },
            "СЕРИИ",
        ).joinToString(" · "),
        stat = "${seasonEps.size} ${pluralSeries(seasonEps.size)} · ${seasonEps.count { it.user.played }} просмотрено",
        episodes = seasonEps.mapTo(ArrayList()) { ep ->
            EpisodeModel(
                key = "ep/${ep.id}",
                id = ep.id,
                number = ep.episodeNumber?.let { "E%02d".format(it) } ?: "",
                title = listOfNotNull(ep.episodeNumber?.let { "$it." }, ep.name).joinToString(" "),
                duration = ep.runtimeMs?.let { "${it / 60_000} мин" },
                image = cards.image(ep.primary ?: ep.thumb ?: ep.backdrop, 180f, 101f),
                progress = ep.user.progress,
                watched = ep.user.played,
                isNew = CardMapper.isNew(ep),
            )
        },
        previous = all.getOrNull(idx - 1)?.takeIf { idx > 0 }?.id,
        next = all.getOrNull(idx + 1)?.takeIf { idx >= 0 }?.id,
        nextEpisode = all.getOrNull(idx + 1)?.takeIf { idx >= 0 }?.let { next ->
            NextEpisode(
                id = next.id,
                title = listOfNotNull(next.seasonNumber?.let { "S$it" },
                    next.episodeNumber?.let { "E$it" }, next.name)
                    .joinToString(" · "),
                image = cards.image(next.primary ?: next.thumb ?: next.backdrop, 104f, 58.5f),
            )
        },
    )
}

/**
 * Сведения об элементе для плеера: заголовок, главы, карточка «О фильме» и метки качества файла.
 */
internal fun buildPlayerInfo(cards: CardMapper, details: ItemDetails): PlayerInfo {
    val item = details.summary
    val isEpisode = item.kind == ItemKind.Episode
    // Cast initials are the first letters of the first two words of the name, so "Anna Maria Lee"
    // becomes "AM".
    val label = kindLabel(item)
    // Actors only, at most four: the drawer's cast column has room for four rows.
    val cast = details.people.filter { it.kind == PersonKind.Actor }.take(4).mapTo(ArrayList()) { person ->
        CastModel(
            "${person.kind}/${person.id}",
            person.name,
            person.role,
            person.name.split(' ').filter(String::isNotBlank).take(2).joinToString("") { it.take(1).uppercase() },
            cards.image(person.image, 24f, 24f),
            person.id,
        )
    }
    // An episode shows the series name and prefers the series poster. Other kinds fall back from
    // tagline to original title. Locale.US keeps a dot in the rating, so 8.04 becomes "★ 8.0". An
    // age rating ending in one or two digits and "+" is cut to that suffix; otherwise it is kept
    // whole. Genres are capped at three, and none gives null.
    return PlayerInfo(
        id = item.id,
        isEpisode = isEpisode,
        seriesId = item.seriesId,
        label = label,
        title = item.name,
        subtitle = if (isEpisode) item.seriesName else details.tagline ?: details.originalTitle,
        // Chapter starts mark the timeline; one at 0 would sit under the start of the bar.
        chaptersMs = details.chapters.map { it.startMs }.filterTo(ArrayList()) { it > 0L },
        poster = cards.image(if (isEpisode) item.seriesPrimary ?: item.primary else item.primary, 100f, 150f),
        rating = item.communityRating?.let { "★ %.1f".format(Locale.US, it) },
        age = item.officialRating?.let { official -> Regex("(\\d{1,2}\\+)$").find(official)?.value ?: official },
        year = item.year?.toString(),
        runtime = MediaLabels.runtime(item.runtimeMs),
        genres = item.genres.take(3).joinToString(", ").ifEmpty { null },
        description = item.overview,
        director = details.people.firstOrNull { it.kind == PersonKind.Director }?.name,
        cast = cast,
        seasonNumber = item.seasonNumber,
        qualities = ArrayList(MediaLabels.badges(details.media)),
    )
}

/** В режиме редактирования фокусирует поле и показывает клавиатуру. */
internal fun setEditing(state: TextInputState, keyboard: SoftwareKeyboardController?) {
    // Does nothing outside editing.
    if (state.editing) {
        // A failure from requestFocus is swallowed, so the keyboard is still asked to show.
        runCatching { state.field.requestFocus() }
        keyboard?.show()
    }
}
