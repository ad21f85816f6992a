/*
 * Keeps playback settings in the one preferences store named "playback". The subtitle style is one
 * JSON string, the defaults are separate string keys, and track choices are compact JSON under a
 * key per account and item. The style and defaults flows map every store snapshot, while track
 * reads take a single snapshot. All writes go through edit. Track keys need a current session:
 * without one, reads return null and writes are skipped.
 */
package ru.elnoto.sleepyowl.playback.core

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.common.PreferenceStores
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.api.VideoPathSwitchable
import java.util.UUID

/**
 * Playback settings: subtitle style, playback defaults, and the audio or subtitle track last
 * used for a single item by the current account.
 */
class PlaybackPreferences(stores: PreferenceStores, private val session: JellyfinSession) {
    /**
     * Every key in this class, including the per-item track keys, lives in this one store.
     */
    private val playbackStore = stores["playback"]

    /** The subtitle style. */
    val subtitleStyle: Flow<SubtitleStyle> =
        playbackStore.data.map { preferences -> preferences.subtitleStyle() }

    suspend fun setSubtitleStyle(style: SubtitleStyle) {
        playbackStore.edit { preferences -> preferences.applySubtitleStyle(style) }
    }

    /** Global playback defaults. */
    val defaults: Flow<PlaybackDefaults> = playbackStore.data.map { preferences ->
        preferences.defaults()
    }

    suspend fun setDefaults(defaults: PlaybackDefaults) {
        playbackStore.edit { preferences -> preferences.applyDefaults(defaults) }
    }

    /** The tracks last chosen for [itemId], or null if nothing was remembered. */
    suspend fun tracks(itemId: UUID): RememberedTracks? {
        // Takes the current snapshot only, so later changes are not observed by the caller.
        val preferences = playbackStore.data.first()
        // With no active session, this returns null before the store value is looked at.
        val key = tracksKey(itemId) ?: return null
        val raw = preferences[key] ?: return null
        // Any failure here is logged and turns into null, not an exception. This covers text that
        // is not a JSON object and an "off" value that is not a primitive.
        return runCatching {
            val json = Json.parseToJsonElement(raw).jsonObject
            RememberedTracks(
                audio = (json["a"] as? JsonObject)?.let { audio ->
                    TrackPick(audio.string("l"), audio.string("n"), audio.string("c"))
                },
                subtitle = (json["s"] as? JsonObject)?.let { subtitle ->
                    TrackPick(subtitle.string("l"), subtitle.string("n"), subtitle.string("c"))
                },
                subtitleOff = json["off"]?.jsonPrimitive?.booleanOrNull ?: false,
            )
        }.getOrElse {
            Log.w(it, "Bad remembered tracks %s", raw)
            null
        }
    }

    /** Remembers [pick] as the audio track for [itemId]. */
    suspend fun rememberAudio(itemId: UUID, pick: TrackPick) = update(itemId) { fields ->
        fields["a"] = pick.toJson()
    }

    /** Remembers [pick] (or "subtitles off" when null) as the subtitle track for [itemId]. */
    suspend fun rememberSubtitle(itemId: UUID, pick: TrackPick?) = update(itemId) { fields ->
        if (pick != null) fields["s"] = pick.toJson() else fields.remove("s")
        // With a null pick, "s" is removed and off becomes true. With a pick, off becomes false.
        // Any stored "a" entry stays because update merges into the existing fields.
        fields["off"] = kotlinx.serialization.json.JsonPrimitive(pick == null)
    }

    /**
     * The read, change and write all happen inside one edit. An audio update and a subtitle update
     * for the same item therefore each keep the other's fields.
     */
    private suspend fun update(itemId: UUID, block: (MutableMap<String, JsonElement>) -> Unit) {
        // With no session, the update is dropped silently.
        val key = tracksKey(itemId) ?: return
        playbackStore.edit { preferences ->
            val fields = preferences[key]
                ?.runCatching { Json.parseToJsonElement(this).jsonObject.toMutableMap() }
                ?.getOrNull() ?: mutableMapOf()
            // An existing value that cannot be parsed is replaced by a map holding only the fields
            // this block sets.
            block(fields)
            preferences[key] = buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }
                .toString()
        }
    }

    private fun tracksKey(itemId: UUID): Preferences.Key<String>? {
        val user = session.session.value ?: return null
        // The account id is part of the key, so two accounts keep separate choices for the same
        // item.
        return stringPreferencesKey("tracks/${user.accountId}/$itemId")
    }

    /**
     * Gives null for a missing key, a JSON null or an empty string. A stored "" therefore reads
     * back the same as an absent field.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key]?.jsonPrimitive as? JsonPrimitive)
            ?.takeIf { it !is JsonNull }?.content?.ifEmpty { null }

    /**
     * Null fields are left out entirely, which string() reads back as null.
     */
    private fun TrackPick.toJson(): JsonObject = buildJsonObject {
        language?.let { put("l", it) }
        name?.let { put("n", it) }
        codec?.let { put("c", it) }
    }

    /** The stored style; a missing or unreadable entry gives the default style. */
    private fun Preferences.subtitleStyle(): SubtitleStyle = this[KEY_SUBTITLE_STYLE]?.let { raw ->
        runCatching {
            // A missing field, an unknown enum name or a color that is not an int fails the whole
            // parse. The result is then the default SubtitleStyle(), not a partial style.
            val json = Json.parseToJsonElement(raw).jsonObject
            SubtitleStyle(
                SubtitleStyle.Size.valueOf(json.getValue("size").jsonPrimitive.content),
                json.getValue("color").jsonPrimitive.int,
                SubtitleStyle.Background.valueOf(json.getValue("background").jsonPrimitive.content),
            )
        }.getOrNull()
    } ?: SubtitleStyle()

    /**
     * The enum constant names are persisted. Renaming a constant makes older stored styles fall
     * back to the default.
     */
    private fun MutablePreferences.applySubtitleStyle(style: SubtitleStyle) {
        this[KEY_SUBTITLE_STYLE] = buildJsonObject {
            put("size", style.size.name)
            put("color", style.color)
            put("background", style.background.name)
        }.toString()
    }

    /** Each setting falls back to its default on its own when missing or unreadable. */
    private fun Preferences.defaults(): PlaybackDefaults {
        // Supplies the per-field fallback for the video path, Dolby Vision and skip settings.
        // maxBitrate does not use it: a value such as "abc" parses to null, which means no cap.
        val fallback = PlaybackDefaults()
        return PlaybackDefaults(
            maxBitrate = this[KEY_MAX_BITRATE]?.toIntOrNull(),
            videoPath = VideoPathSwitchable.Mode.entries.firstOrNull { it.name == this[KEY_VIDEO_PATH] } ?: fallback.videoPath,
            dolbyVision = this[KEY_DOLBY_VISION]?.toBooleanStrictOrNull() ?: fallback.dolbyVision,
            skipIntro = SkipMode.entries.firstOrNull { it.name == this[KEY_SKIP_INTRO] } ?: fallback.skipIntro,
            skipCredits = SkipMode.entries.firstOrNull { it.name == this[KEY_SKIP_CREDITS] } ?: fallback.skipCredits,
        )
    }

    /**
     * Every key is rewritten on each save, so the stored values always match the given defaults.
     */
    private fun MutablePreferences.applyDefaults(defaults: PlaybackDefaults) {
        // No bitrate cap (original quality) is stored as a missing key.
        val maxBitrate = defaults.maxBitrate
        if (maxBitrate != null) this[KEY_MAX_BITRATE] = maxBitrate.toString() else remove(KEY_MAX_BITRATE)
        this[KEY_VIDEO_PATH] = defaults.videoPath.name
        this[KEY_DOLBY_VISION] = defaults.dolbyVision.toString()
        this[KEY_SKIP_INTRO] = defaults.skipIntro.name
        this[KEY_SKIP_CREDITS] = defaults.skipCredits.name
    }

    /**
     * These key strings are what is on disk. Changing one orphans the values already stored under
     * it.
     */
    companion object {
        val KEY_SUBTITLE_STYLE = stringPreferencesKey("subtitle_style")
        val KEY_MAX_BITRATE = stringPreferencesKey("max_bitrate")
        val KEY_VIDEO_PATH = stringPreferencesKey("video_path")
        val KEY_DOLBY_VISION = stringPreferencesKey("dolby_vision")
        val KEY_SKIP_INTRO = stringPreferencesKey("skip_intro")
        val KEY_SKIP_CREDITS = stringPreferencesKey("skip_credits")
    }
}
