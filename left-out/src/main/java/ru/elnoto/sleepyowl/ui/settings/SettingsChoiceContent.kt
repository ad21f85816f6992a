/*
 * Shows one of three choice lists, chosen by classId, and hands Choices the options, the current
 * value and a callback that saves a changed copy of settings through model.setLanguages. The audio
 * and subtitle-language lists begin with a null option ("as in file" / "any"), then the fixed
 * language pairs. If the stored code is not among those pairs, it is added as one last entry.
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.elnoto.sleepyowl.core.data.LanguageSettings
import ru.elnoto.sleepyowl.core.data.SubtitleMode
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus

/**
 * Правая панель раздела языков: выбор языка аудио, режима субтитров или языка субтитров по [classId].
 * Язык из настроек, которого нет в списке, добавляется в конец отдельным пунктом.
 */
class SettingsChoiceContent(
    private val settings: LanguageSettings,
    private val focus: ScreenFocus,
    private val model: SettingsViewModel,
    private val classId: Byte,
) {
    @Composable
    operator fun invoke() {
        // Only 0 and 1 are matched, so every other classId value shows the subtitle-language list.
        when (classId) {
            CLASS_AUDIO -> {
                val opts = AudioLanguages
                val known = opts.map { it.first }
                // With audio = "xx" and no pair coded "xx", one entry "xx" to languageName("xx")
                // is added last. A null code, or one already listed, adds nothing.
                val extra = settings.audio?.takeIf { it !in known }?.let { c -> c to languageName(c) }
                val spec = listOf(Option(null, "Как в файле")) + (opts + listOfNotNull(extra)).map { (c, n) -> Option(c, n) }
                // Keyed on settings, so the lambda is rebuilt whenever they change and copy()
                // starts from the current values rather than a stale snapshot that would reset the
                // other fields.
                val onSelect = remember(model, settings) { { code: String? -> model.setLanguages(settings.copy(audio = code)) } }
                Choices("audio", spec, settings.audio, focus, onSelect)
            }
            CLASS_SUBTITLES -> {
                // The type argument is widened to nullable so the options share a type with the
                // nullable current value and the callback.
                val spec = listOf(
                    Option<SubtitleMode?>(SubtitleMode.Default, "Как в файле"),
                    Option<SubtitleMode?>(SubtitleMode.None, "Выкл"),
                    Option<SubtitleMode?>(SubtitleMode.OnlyForced, "Только надписи"),
                    Option<SubtitleMode?>(SubtitleMode.Smart, "Если звук не на моём языке"),
                    Option<SubtitleMode?>(SubtitleMode.Always, "Всегда"),
                )
                val onSelect = remember(model, settings) { { mode: SubtitleMode? -> model.setLanguages(settings.copy(subtitleMode = mode)) } }
                Choices("subtitles", spec, settings.subtitleMode, focus, onSelect)
            }
            else -> {
                val opts = SubtitleLanguages
                val known = opts.map { it.first }
                val extra = settings.subtitleLanguage?.takeIf { it !in known }?.let { c -> c to languageName(c) }
                val spec = listOf(Option(null, "Любой")) + (opts + listOfNotNull(extra)).map { (c, n) -> Option(c, n) }
                val onSelect = remember(model, settings) { { lang: String? -> model.setLanguages(settings.copy(subtitleLanguage = lang)) } }
                Choices("subtitle-language", spec, settings.subtitleLanguage, focus, onSelect)
            }
        }
    }

    companion object {
        private const val CLASS_AUDIO: Byte = 0
        private const val CLASS_SUBTITLES: Byte = 1
    }
}
