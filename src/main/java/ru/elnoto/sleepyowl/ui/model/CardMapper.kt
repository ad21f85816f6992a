package ru.elnoto.sleepyowl.ui.model

import kotlin.math.roundToInt
import ru.elnoto.sleepyowl.AndroidUiPlatform
import ru.elnoto.sleepyowl.core.data.ImageUrls
import ru.elnoto.sleepyowl.core.data.model.ImageRef
import ru.elnoto.sleepyowl.core.data.model.ItemKind
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.PosterModel
import ru.elnoto.sleepyowl.ui.components.RemoteImageSpec
import ru.elnoto.sleepyowl.ui.components.WideModel
import ru.elnoto.sleepyowl.ui.menu.WatchTarget

/**
 * Maps domain items onto the card models the screens render.
 *
 * Card keys follow the `"$prefix/${item.id}"` scheme. The display density,
 * supplied by the platform, converts dp sizes to image-load px.
 */
class CardMapper(val images: ImageUrls, platform: AndroidUiPlatform) {
    val density: Float = platform.density

    /**
     * roundToInt rounds a half up. For example, 110 dp at density 2.75 is 302.5, which loads at
     * 303 px.
     */
    fun px(dp: Float) = (dp * density).roundToInt()

    fun image(ref: ImageRef?, widthDp: Float, heightDp: Float) =
        ref?.let {
            RemoteImageSpec(
                url = images.url(it, px(widthDp), px(heightDp), 90),
                // The server's blur-hash preview for the placeholder.
                blurHash = it.blurHash,
            )
        }

    companion object {
        /** "S1 · E2 · Рандеву" for an [ItemKind.Episode] with season and episode numbers; null otherwise. */
        fun episodeLabel(item: ItemSummary): String? =
            if (item.kind == ItemKind.Episode && item.seasonNumber != null && item.episodeNumber != null) {
                "S${item.seasonNumber} · E${item.episodeNumber} · ${item.name}"
            } else {
                null
            }

        // NEW = added within the last two weeks.
        fun isNew(item: ItemSummary): Boolean {
            val added = item.dateAddedAt ?: return false
            // 14L makes the product a Long: 14 days is 1,209,600,000 ms. A missing date is never
            // new, and a date in the future gives a negative difference, so it counts as new.
            return System.currentTimeMillis() - added < 14L * 24 * 60 * 60 * 1000
        }

        /**
         * Landscape art for wide cards: an episode's own primary image (a still), else the thumb,
         * else the backdrop.
         */
        fun landscape(item: ItemSummary): ImageRef? =
            (if (item.kind == ItemKind.Episode) item.primary else null) ?: item.thumb ?: item.backdrop

        /**
         * Time left from the resume position, "ещё 42 мин" or "ещё 1 ч 5 мин"; null without a
         * runtime, without a position or with less than a minute left.
         */
        fun remaining(item: ItemSummary): String? {
            val runtime = item.runtimeMs ?: return null
            if (item.user.positionMs <= 0L) return null
            val minutes = ((runtime - item.user.positionMs) / 60_000).toInt().takeIf { it > 0 } ?: return null
            return if (minutes >= 60) "ещё ${minutes / 60} ч ${minutes % 60} мин" else "ещё $minutes мин"
        }

        fun key(
            prefix: String,
            item: ItemSummary,
        ) = "$prefix/${item.id}"

        fun target(item: ItemSummary): Screen =
            when (item.kind) {
                ItemKind.Series -> Screen.Series(item.id, null)
                // A season opens its show; a show-less orphan season carries no
                // seriesId, so it falls back to flat Items.
                ItemKind.Season ->
                    item.seriesId?.let { Screen.Series(it, null) }
                        ?: Screen.Items(item.id, item.name)
                ItemKind.BoxSet, ItemKind.Folder ->
                    Screen.Items(item.id, item.name)
                // An episode with a known show opens that show with the episode id as the second
                // argument. Without a seriesId it opens its own detail screen.
                ItemKind.Episode -> item.seriesId?.let { Screen.Series(it, item.id) } ?: Screen.Detail(item.id)
                else -> Screen.Detail(item.id)
            }

        fun watchTarget(item: ItemSummary): WatchTarget? {
            val isEpisodeOrSeason = item.kind == ItemKind.Episode || item.kind == ItemKind.Season
            // Only episodes and seasons take the show's name, and they fall back to their own name
            // when seriesName is null.
            val title = (if (isEpisodeOrSeason) item.seriesName else null) ?: item.name
            val subtitle =
                when (item.kind) {
                    // Under a known show, a season is titled by the show and
                    // subtitled by its own name.
                    ItemKind.Season -> item.seriesName?.let { item.name }
                    // An episode's own name only follows the numbers when its show is known.
                    ItemKind.Episode ->
                        listOfNotNull(
                            item.seasonNumber?.let { "S$it" },
                            item.episodeNumber?.let { "E$it" },
                            item.seriesName?.let { item.name },
                        ).joinToString(" · ").ifEmpty { null }
                    ItemKind.Movie, ItemKind.Series -> item.year?.toString()
                    ItemKind.BoxSet -> item.year?.toString()
                    else -> null
                }
            // Containers (series/season) carry an unplayed count; null for leaves.
            val unplayed =
                when (item.kind) {
                    // Only series and seasons report an unplayed count; every other kind passes
                    // null.
                    ItemKind.Series, ItemKind.Season -> item.user.unplayedCount
                    else -> null
                }
            // Collections, folders and any other kind get no watch target, so their cards carry
            // null.
            return when (item.kind) {
                ItemKind.Movie,
                ItemKind.Series,
                ItemKind.Episode,
                // A season is watchable as a whole, like a series.
                ItemKind.Season,
                ItemKind.BoxSet,
                ->
                    WatchTarget(
                        id = item.id,
                        kind = item.kind,
                        title = title,
                        subtitle = subtitle,
                        played = item.user.played,
                        // Resume position for the watch card.
                        progress = item.user.progress,
                        unplayed = unplayed,
                    )
                else -> null
            }
        }
    }

    // The companion helpers in instance and extension form, for callers holding a mapper.
    fun isNew(item: ItemSummary) = Companion.isNew(item)
    fun key(prefix: String, item: ItemSummary) = Companion.key(prefix, item)
    fun target(item: ItemSummary) = Companion.target(item)
    fun watchTarget(item: ItemSummary) = Companion.watchTarget(item)
    fun ItemSummary.episodeLabel() = Companion.episodeLabel(this)
    fun ItemSummary.landscape() = Companion.landscape(this)
    fun ItemSummary.remaining() = Companion.remaining(this)

    fun poster(
        prefix: String,
        item: ItemSummary,
    ): PosterModel {
        // An episode poster shows its show's name and primary image, and falls back to its own
        // when the show's are null.
        val isEpisode = item.kind == ItemKind.Episode
        val subtitle =
            if (isEpisode) {
                listOfNotNull(
                    item.seasonNumber?.let { "S$it" },
                    item.episodeNumber?.let { "E$it" },
                ).joinToString(" · ").ifEmpty { null }
            } else {
                listOfNotNull(
                    item.year?.toString(),
                    item.communityRating?.let { "★ %.1f".format(it.toFloat()) },
                ).joinToString(" · ").ifEmpty { null }
            }
        // Resolution badge from the video width; none below 720p or when unknown.
        val badge =
            item.videoWidth?.let {
                when {
                    // Each threshold sits below its nominal width, so cropped encodes still get a
                    // badge. For example, 3840 gives 4K, 1904 gives 1080p, 1280 gives 720p, and
                    // 1100 gives no badge.
                    it >= 3200 -> "4K"
                    it >= 1800 -> "1080p"
                    it >= 1200 -> "720p"
                    else -> null
                }
            }
        return PosterModel(
            key(prefix, item),
            if (isEpisode) item.seriesName ?: item.name else item.name,
            subtitle,
            image(
                if (isEpisode) item.seriesPrimary ?: item.primary else item.primary,
                110f,
                165f,
            ),
            badge,
            item.user.progress,
            isNew(item),
            item.user.played,
            false,
            watchTarget(item),
        )
    }

    // Replaces the poster subtitle with the movie-vs-series tag plus the year.
    fun kindPoster(
        prefix: String,
        item: ItemSummary,
    ): PosterModel {
        // Key, title, image, badge and flags all come from poster(); only the subtitle is
        // replaced.
        val base = poster(prefix, item)
        return base.copy(
            caption =
                listOfNotNull(
                    when (item.kind) {
                        ItemKind.Movie -> "Фильм"
                        ItemKind.Series -> "Сериал"
                        else -> null
                    },
                    item.year?.toString(),
                ).joinToString(" · ").takeIf { it.isNotEmpty() },
        )
    }

    // Wide card titled by the series name when there is one, else the item's own name.
    fun wide(
        prefix: String,
        item: ItemSummary,
    ): WideModel =
        WideModel(
            key = key(prefix, item),
            title = item.seriesName ?: item.name,
            // The episode label (or the year), followed by the remaining-time line.
            subtitle =
                listOfNotNull(
                    episodeLabel(item) ?: item.year?.toString(),
                    item.remaining(),
                ).joinToString(" · "),
            image = image(item.landscape(), 190f, 107f),
            progress = item.user.progress,
            watch = watchTarget(item),
        )
}
