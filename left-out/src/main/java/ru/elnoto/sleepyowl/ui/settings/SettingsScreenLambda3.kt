/*
 * Turns a picked value into a language settings update chosen by classId: 0 replaces
 * subtitleLanguage, 1 replaces audioLanguage, and any other value replaces subtitleMode. Each call
 * copies the settings captured at construction, so an update carries only its own field on top of
 * that snapshot.
 */
package ru.elnoto.sleepyowl.ui.settings

import ru.elnoto.sleepyowl.core.data.LanguageSettings
import ru.elnoto.sleepyowl.core.data.SubtitleMode

class SettingsScreenLambda3(
    private val settings: LanguageSettings,
    private val model: SettingsViewModel,
    private val classId: Byte
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (this.classId.toInt()) {
        0 -> {
            model.setLanguages(settings.copy(subtitleLanguage = p1 as String))
            Unit
        }
        1 -> {
            model.setLanguages(settings.copy(audioLanguage = p1 as String))
            Unit
        }
        else -> {
            val mode = p1 as SubtitleMode
            model.setLanguages(settings.copy(subtitleMode = mode))
            Unit
        }
    }
}
