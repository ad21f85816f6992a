package ru.elnoto.sleepyowl.core.data

/** Audio and subtitle language preferences. */
data class LanguageSettings(
    val audio: String?,
    val subtitleMode: SubtitleMode,
    val subtitleLanguage: String?,
)
