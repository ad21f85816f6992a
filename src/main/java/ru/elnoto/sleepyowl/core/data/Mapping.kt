package ru.elnoto.sleepyowl.core.data

import java.time.ZoneId
import java.util.UUID

import org.jellyfin.sdk.model.api.AudioSpatialFormat
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.api.CollectionType
import org.jellyfin.sdk.model.api.ImageType
import org.jellyfin.sdk.model.api.ItemFields
import org.jellyfin.sdk.model.api.ItemSortBy
import org.jellyfin.sdk.model.api.MediaSegmentDto
import org.jellyfin.sdk.model.api.MediaSegmentType
import org.jellyfin.sdk.model.api.MediaSourceInfo
import org.jellyfin.sdk.model.api.MediaStreamType
import org.jellyfin.sdk.model.api.VideoRangeType

import ru.elnoto.sleepyowl.core.data.model.AudioTrack
import ru.elnoto.sleepyowl.core.data.model.Chapter
import ru.elnoto.sleepyowl.core.data.model.ImageKind
import ru.elnoto.sleepyowl.core.data.model.ImageRef
import ru.elnoto.sleepyowl.core.data.model.ItemDetails
import ru.elnoto.sleepyowl.core.data.model.ItemKind
import ru.elnoto.sleepyowl.core.data.model.ItemSort
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.core.data.model.LibraryType
import ru.elnoto.sleepyowl.core.data.model.LibraryView
import ru.elnoto.sleepyowl.core.data.model.MediaInfo
import ru.elnoto.sleepyowl.core.data.model.MediaSegment
import ru.elnoto.sleepyowl.core.data.model.Person
import ru.elnoto.sleepyowl.core.data.model.PersonKind
import ru.elnoto.sleepyowl.core.data.model.SegmentKind
import ru.elnoto.sleepyowl.core.data.model.SubtitleTrack
import ru.elnoto.sleepyowl.core.data.model.UserState
import ru.elnoto.sleepyowl.core.data.model.VideoRange
import ru.elnoto.sleepyowl.core.data.model.VideoTrack

/*
 * SDK → domain mapping. Unknown kinds map to [ItemKind.Other] instead of throwing.
 */

/** Fields requested for item cards. */
internal val CARD_FIELDS = listOf(ItemFields.WIDTH, ItemFields.DATE_CREATED, ItemFields.CHILD_COUNT)

/** Card fields plus synopsis and genres. */
internal val FEATURED_FIELDS = CARD_FIELDS + listOf(ItemFields.OVERVIEW, ItemFields.GENRES)

/** Featured fields plus the detail-level extras. */
private val FEATURED_FIELDS_WITH_EXTRAS = FEATURED_FIELDS + listOf(
    ItemFields.ORIGINAL_TITLE,
    ItemFields.TAGLINES,
    ItemFields.STUDIOS,
    ItemFields.PEOPLE,
    ItemFields.MEDIA_SOURCES,
    ItemFields.MEDIA_STREAMS,
    ItemFields.CHAPTERS
)

/**
 * A server image → [ImageRef], pulling the blurhash out of the DTO's hash maps. The map is
 * keyed by the SDK's [ImageType], not our [ImageKind], so the kind is mapped here.
 */
internal fun image(dto: BaseItemDto, itemId: UUID, kind: ImageKind, tag: String): ImageRef {
    // The when is exhaustive with no else, so a new ImageKind will not compile until it gets an
    // ImageType here.
    val type = when (kind) {
        ImageKind.Primary -> ImageType.PRIMARY
        ImageKind.Backdrop -> ImageType.BACKDROP
        ImageKind.Thumb -> ImageType.THUMB
        ImageKind.Logo -> ImageType.LOGO
    }
    // The blurhash is looked up by image type, then by tag, and is null if either level is
    // missing. Parent and series images are built from this same DTO, so the tag alone picks their
    // hash, whatever item id is passed.
    return ImageRef(
        itemId = itemId,
        kind = kind,
        tag = tag,
        blurHash = dto.imageBlurHashes?.get(type)?.get(tag)
    )
}

/** [ItemKind] → the SDK's [BaseItemKind]; null for [ItemKind.Other]. */
internal fun ItemKind.toBaseKind(): BaseItemKind? = when (this) {
    // This is not the inverse of toSummary's mapping: there, COLLECTION_FOLDER and USER_VIEW
    // become Folder and MUSIC_VIDEO becomes Video, but here Folder and Video map back to FOLDER
    // and VIDEO only.
    ItemKind.Movie -> BaseItemKind.MOVIE
    ItemKind.Series -> BaseItemKind.SERIES
    ItemKind.Season -> BaseItemKind.SEASON
    ItemKind.Episode -> BaseItemKind.EPISODE
    ItemKind.BoxSet -> BaseItemKind.BOX_SET
    ItemKind.Folder -> BaseItemKind.FOLDER
    ItemKind.Video -> BaseItemKind.VIDEO
    ItemKind.Other -> null
}

/**
 * `MediaSourceInfo` → the app's [MediaInfo]. Null `mediaStreams` map to empty track lists and
 * a missing id to "". A negative default stream index is treated as "no default" (null).
 */
internal fun MediaSourceInfo.toMediaInfo(): MediaInfo {
    val streams = mediaStreams ?: emptyList()
    // Only the first video stream is kept. A source with no video stream gets a null video track.
    val video = streams.firstOrNull { it.type == MediaStreamType.VIDEO }?.let { v ->
        VideoTrack(
            codec = v.codec,
            width = v.width,
            height = v.height,
            range = when (val r = v.videoRangeType) {
                VideoRangeType.SDR -> VideoRange.SDR
                VideoRangeType.HLG -> VideoRange.HLG
                else -> {
                    // Matched on the serial name, so every DOVI* variant counts as Dolby Vision
                    val name = r.serialName
                    // The DOVI prefix is checked first, so any name starting with DOVI is Dolby
                    // Vision even if it also mentions HDR10. The HDR10 checks are exact matches,
                    // so their order does not matter.
                    when {
                        name.startsWith("DOVI") -> VideoRange.DolbyVision
                        name == "HDR10Plus" -> VideoRange.HDR10Plus
                        name == "HDR10" -> VideoRange.HDR10
                        else -> VideoRange.Other
                    }
                }
            },
            dvProfile = v.dvProfile,
            bitDepth = v.bitDepth,
            // Fall back to the average frame rate when no real frame rate is reported.
            frameRate = v.realFrameRate ?: v.averageFrameRate
        )
    }
    // Audio tracks keep the server's stream order. The display title falls back to the title, then
    // the codec, then "". Atmos is flagged by the spatial format or by "Atmos" anywhere in the
    // profile, in any case.
    val audio = streams.filter { it.type == MediaStreamType.AUDIO }.map { a ->
        AudioTrack(
            index = a.index,
            title = a.displayTitle ?: a.title ?: a.codec.orEmpty(),
            name = a.title?.takeIf(String::isNotBlank),
            language = a.language,
            codec = a.codec,
            profile = a.profile,
            channels = a.channels,
            atmos = a.audioSpatialFormat == AudioSpatialFormat.DOLBY_ATMOS ||
                (a.profile?.contains("Atmos", ignoreCase = true) == true),
            isDefault = defaultAudioStreamIndex != null && a.index == defaultAudioStreamIndex
        )
    }
    // Subtitles follow the same title fallbacks and stream order as the audio tracks.
    val subtitles = streams.filter { it.type == MediaStreamType.SUBTITLE }.map { s ->
        SubtitleTrack(
            index = s.index,
            title = s.displayTitle ?: s.title ?: s.codec.orEmpty(),
            name = s.title?.takeIf(String::isNotBlank),
            language = s.language,
            codec = s.codec,
            external = s.isExternal,
            forced = s.isForced,
            isDefault = defaultSubtitleStreamIndex != null && s.index == defaultSubtitleStreamIndex
        )
    }
    // For example, a default index of -1 becomes null, while 0 stays 0.
    return MediaInfo(
        sourceId = id.orEmpty(),
        container = container,
        sizeBytes = size,
        bitrate = bitrate,
        video = video,
        audio = ArrayList(audio),
        subtitles = ArrayList(subtitles),
        defaultAudioIndex = defaultAudioStreamIndex?.takeIf { it >= 0 },
        defaultSubtitleIndex = defaultSubtitleStreamIndex?.takeIf { it >= 0 }
    )
}

/** A person DTO → the lean [Person]: id, name and primary image; `kind` is left `Other`. */
internal fun BaseItemDto.toPerson(): Person = Person(
    id = id,
    name = name.orEmpty(),
    role = null,
    kind = PersonKind.Other,
    image = imageTags?.get(ImageType.PRIMARY)?.let { tag -> image(this, id, ImageKind.Primary, tag) }
)

/**
 * A user view DTO → [LibraryView]. A view with no collection type becomes Mixed; movie and TV
 * show views keep their type, anything else is Other.
 */
internal fun BaseItemDto.toView(): LibraryView = LibraryView(
    id = id,
    name = name.orEmpty(),
    type = when (collectionType) {
        CollectionType.MOVIES -> LibraryType.Movies
        CollectionType.TVSHOWS -> LibraryType.Shows
        null -> LibraryType.Mixed
        else -> LibraryType.Other
    },
    image = imageTags?.get(ImageType.PRIMARY)?.let { tag -> image(this, id, ImageKind.Primary, tag) }
)

/**
 * A full item DTO → [ItemDetails]. The original title is kept only when it differs from the
 * name, blank roles become null and GuestStar counts as Actor. Chapter ticks truncate, so
 * 12_345_678 becomes 1234 ms.
 */
internal fun BaseItemDto.toDetails(): ItemDetails = ItemDetails(
    summary = toSummary(),
    originalTitle = originalTitle?.takeIf { it != name },
    tagline = taglines?.firstOrNull(),
    studios = studios.orEmpty().mapNotNull { it.name },
    people = people.orEmpty().map { person ->
        Person(
            id = person.id,
            name = person.name.orEmpty(),
            role = person.role?.takeIf(String::isNotBlank),
            kind = when (person.type.serialName) {
                "Writer" -> PersonKind.Writer
                "Producer" -> PersonKind.Producer
                "Actor" -> PersonKind.Actor
                "Director" -> PersonKind.Director
                "GuestStar" -> PersonKind.Actor
                else -> PersonKind.Other
            },
            // A photo exists only with a primary tag; its blur hash is looked up by that tag.
            image = person.primaryImageTag?.let { tag ->
                ImageRef(
                    itemId = person.id,
                    kind = ImageKind.Primary,
                    tag = tag,
                    blurHash = person.imageBlurHashes?.get(ImageType.PRIMARY)?.get(tag),
                )
            },
        )
    },
    media = mediaSources?.firstOrNull()?.toMediaInfo(),
    // Ticks to milliseconds: 1 ms = 10 000 ticks.
    chapters = chapters.orEmpty().map { ch -> Chapter(ch.startPositionTicks / 10_000L, ch.name.orEmpty()) },
)

/**
 * A server segment → [MediaSegment] in milliseconds; unknown kinds give null. Division
 * truncates, so 5_000 and 9_999 ticks both become 0 ms.
 */
internal fun MediaSegmentDto.toSegment(): MediaSegment? {
    val kind = when (type) {
        MediaSegmentType.INTRO -> SegmentKind.Intro
        MediaSegmentType.RECAP -> SegmentKind.Recap
        MediaSegmentType.PREVIEW -> SegmentKind.Preview
        MediaSegmentType.OUTRO -> SegmentKind.Outro
        MediaSegmentType.COMMERCIAL -> SegmentKind.Commercial
        MediaSegmentType.UNKNOWN -> return null
    }
    return MediaSegment(kind, startTicks / 10_000L, endTicks / 10_000L)
}

/** [ItemSort] → the server's sort field. */
internal fun ItemSort.toSortBy(): ItemSortBy = when (this) {
    ItemSort.Name -> ItemSortBy.SORT_NAME
    ItemSort.DateAdded -> ItemSortBy.DATE_CREATED
    ItemSort.Year -> ItemSortBy.PRODUCTION_YEAR
    ItemSort.Rating -> ItemSortBy.COMMUNITY_RATING
    ItemSort.DatePlayed -> ItemSortBy.DATE_PLAYED
    ItemSort.PremiereDate -> ItemSortBy.PREMIERE_DATE
    ItemSort.Random -> ItemSortBy.RANDOM
}

/**
 * A DTO → [ItemSummary]. Fields the server omits arrive as null and map defensively.
 * Season number is the season's own `indexNumber`, otherwise `parentIndexNumber`.
 */
internal fun BaseItemDto.toSummary(): ItemSummary {
    // FOLDER, COLLECTION_FOLDER and USER_VIEW all collapse to Folder, so the original SDK kind
    // cannot be recovered from the result.
    val kind = when (type) {
        BaseItemKind.MOVIE -> ItemKind.Movie
        BaseItemKind.SERIES -> ItemKind.Series
        BaseItemKind.SEASON -> ItemKind.Season
        BaseItemKind.EPISODE -> ItemKind.Episode
        BaseItemKind.BOX_SET -> ItemKind.BoxSet
        BaseItemKind.FOLDER,
        BaseItemKind.COLLECTION_FOLDER,
        BaseItemKind.USER_VIEW -> ItemKind.Folder
        BaseItemKind.VIDEO,
        BaseItemKind.MUSIC_VIDEO -> ItemKind.Video
        else -> ItemKind.Other
    }
    // The item's own primary image only.
    val posterTag = imageTags?.get(ImageType.PRIMARY)
    // Ticks are 100 ns, so dividing by 10_000 gives milliseconds: 36_000_000_000 ticks is
    // 3_600_000 ms, or one hour. Episode numbers are set only for episodes. Only the first
    // backdrop tag, own or parent, is used.
    return ItemSummary(
        id = id,
        kind = kind,
        name = name.orEmpty(),
        year = productionYear,
        communityRating = communityRating,
        officialRating = officialRating,
        runtimeMs = runTimeTicks?.let { it / 10_000 },   // 1 tick = 100 ns
        overview = overview,
        genres = genres.orEmpty(),
        videoWidth = width,
        dateAddedAt = dateCreated?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli(),
        premiereAt = premiereDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli(),
        seriesId = seriesId,
        seriesName = seriesName,
        seasonId = seasonId,
        seasonNumber = if (kind == ItemKind.Season) indexNumber else parentIndexNumber,
        episodeNumber = if (kind == ItemKind.Episode) indexNumber else null,
        episodeNumberEnd = if (kind == ItemKind.Episode) indexNumberEnd else null,
        childCount = childCount,
        user = userData?.let {
            // A missing userData gives the UserState() defaults. A played percentage of 37.5
            // becomes 0.375f, while zero, negative or missing values become null. The position
            // divides ticks the same way: 12_000_000_000 ticks is 1_200_000 ms.
            UserState(
                played = it.played,
                favorite = it.isFavorite,
                // No progress when not started, or on series/seasons.
                progress = it.playedPercentage?.toDouble()?.takeIf { p ->
                    p > 0.0 && kind != ItemKind.Series && kind != ItemKind.Season
                }?.let { p -> (p / 100.0).toFloat() },
                positionMs = it.playbackPositionTicks / 10_000,
                unplayedCount = it.unplayedItemCount,
                lastPlayedAt = it.lastPlayedDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
            )
        } ?: UserState(),
        primary = posterTag?.let { tag -> image(this, id, ImageKind.Primary, tag) },
        // Own backdrop, else the parent's backdrop.
        backdrop = backdropImageTags?.firstOrNull()?.let { tag -> image(this, id, ImageKind.Backdrop, tag) }
            ?: parentBackdropItemId?.let { parentId ->
                parentBackdropImageTags?.firstOrNull()?.let { tag -> image(this, parentId, ImageKind.Backdrop, tag) }
            },
        // Own thumb, else the parent's thumb, else the series' thumb.
        thumb = imageTags?.get(ImageType.THUMB)?.let { tag -> image(this, id, ImageKind.Thumb, tag) }
            ?: parentThumbItemId?.let { parentId ->
                parentThumbImageTag?.let { tag -> image(this, parentId, ImageKind.Thumb, tag) }
            }
            ?: seriesId?.let { sid -> seriesThumbImageTag?.let { tag -> image(this, sid, ImageKind.Thumb, tag) } },
        seriesPrimary = seriesId?.let { sid ->
            seriesPrimaryImageTag?.let { tag -> image(this, sid, ImageKind.Primary, tag) }
        }
            // Seasons fall back to their parent's primary image.
            ?: if (kind == ItemKind.Season) {
                // The fallback needs both the parent id and its tag, or it yields null.
                parentPrimaryImageItemId?.let { pid ->
                    parentPrimaryImageTag?.let { tag -> image(this, pid, ImageKind.Primary, tag) }
                }
            } else {
                // Non-season items without a series primary image get no series image.
                null
            },
        // The item's own logo, else its parent's.
        logo = imageTags?.get(ImageType.LOGO)?.let { tag -> image(this, id, ImageKind.Logo, tag) }
            ?: parentLogoItemId?.let { parentId ->
                parentLogoImageTag?.let { tag -> image(this, parentId, ImageKind.Logo, tag) }
            }
    )
}
