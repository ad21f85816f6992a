/*
 * Reads and writes the current Jellyfin user's audio and subtitle language preferences, and
 * fetches public server info. The private toLanguages mapping turns the server's UserConfiguration
 * into LanguageSettings. setLanguages reads the configuration again, copies in only the fields
 * that differ, and sends an update only when something changed; it then drops the UserData cache
 * kind. Server info goes through the cache under the key "server" with the Stable kind.
 */
package ru.elnoto.sleepyowl.core.data

import org.jellyfin.sdk.api.client.extensions.systemApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.api.SubtitlePlaybackMode
import org.jellyfin.sdk.model.api.UserConfiguration

import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession

/**
 * Доступ к персональным настройкам пользователя на сервере Jellyfin.
 * */
class UserSettingsRepository(
    private val session: JellyfinSession,
    private val cache: SessionCache,
) {

    /** Полная конфигурация текущего пользователя. */
    suspend fun configuration(): UserConfiguration {
        val user = session.call { client ->
            client.userApi.getCurrentUser().content
        }
        // A user with no configuration makes error() throw IllegalStateException instead of
        // returning a default.
        return user.configuration
            ?: error("\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u0432\u0435\u0440\u043d\u0443\u043b \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f")
    }

    /** Настройки языков аудио и субтитров. */
    suspend fun languages(): LanguageSettings = configuration().toLanguages()

    /** Сохраняет настройки языков на сервере. */
    suspend fun setLanguages(settings: LanguageSettings) {
        val userId = session.requireSession().userId
        // The configuration is read fresh, so the update starts from the server's current values
        // and untouched fields are sent back as they are.
        val current = configuration()
        val currentLanguages = current.toLanguages()

        var updated = current
        val audio = settings.audio
        val subtitleLang = settings.subtitleLanguage

        // The comparison uses the mapped form, so a stored "" with playDefaultAudioTrack true and
        // a requested null audio count as equal, and nothing is written for audio.
        if (audio != currentLanguages.audio) {
            // Язык «по умолчанию» = пустая строка в настройке Jellyfin +
            // playDefaultAudioTrack.
            updated = updated.copy(
                audioLanguagePreference = audio.orEmpty(),
                playDefaultAudioTrack = audio == null,
            )
        }
        if (settings.subtitleMode != currentLanguages.subtitleMode) {
            updated = updated.copy(
                subtitleMode = when (settings.subtitleMode) {
                    SubtitleMode.Default -> SubtitlePlaybackMode.DEFAULT
                    SubtitleMode.Always -> SubtitlePlaybackMode.ALWAYS
                    SubtitleMode.OnlyForced -> SubtitlePlaybackMode.ONLY_FORCED
                    SubtitleMode.Smart -> SubtitlePlaybackMode.SMART
                    SubtitleMode.None -> SubtitlePlaybackMode.NONE
                },
            )
        }
        if (subtitleLang != currentLanguages.subtitleLanguage) {
            updated = updated.copy(subtitleLanguagePreference = subtitleLang.orEmpty())
        }

        // If nothing differs, for example the same subtitle mode is requested again, no request is
        // sent and the cache is left alone.
        if (updated == current) return
        session.call { client ->
            client.userApi.updateUserConfiguration(userId, updated)
        }
        // This runs only after the update call returns; if that call throws, cached user data is
        // not dropped.
        cache.drop(SessionCache.Kind.UserData)
    }

    /**
     * Сведения о сервере (имя и версия).
     * */
    suspend fun server(): ServerInfo {
        // The lambda supplies the value for "server" under the Stable kind. A null serverName
        // becomes an empty string, while version passes through unchanged.
        val info = cache.get("server", SessionCache.Kind.Stable) {
            session.call { client -> client.systemApi.getPublicSystemInfo().content }
        }
        return ServerInfo(
            name = info.serverName.orEmpty(),
            version = info.version,
        )
    }

    /**
     * A stored "eng" with playDefaultAudioTrack true reads back as audio null, because the flag
     * wins over the language.
     */
    private companion object {
        /** Собирает [LanguageSettings] из серверной настройки. */
        fun UserConfiguration.toLanguages(): LanguageSettings = LanguageSettings(
            // Пустой язык или флаг "воспроизводить дорожку по умолчанию" →
            // default-дорожка: язык не задан
            audio = audioLanguagePreference?.takeIf { it.isNotBlank() && !playDefaultAudioTrack },
            subtitleMode = when (subtitleMode) {
                SubtitlePlaybackMode.ALWAYS -> SubtitleMode.Always
                SubtitlePlaybackMode.ONLY_FORCED -> SubtitleMode.OnlyForced
                SubtitlePlaybackMode.SMART -> SubtitleMode.Smart
                SubtitlePlaybackMode.NONE -> SubtitleMode.None
                SubtitlePlaybackMode.DEFAULT -> SubtitleMode.Default
            },
            subtitleLanguage = subtitleLanguagePreference?.takeIf { it.isNotBlank() },
        )
    }
}
