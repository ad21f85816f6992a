/*
 * Holds language settings, an error and a saving flag; the defaults give an empty, idle state.
 */
package ru.elnoto.sleepyowl.ui.settings

import ru.elnoto.sleepyowl.core.data.LanguageSettings

data class LanguagesState(
    val settings: LanguageSettings? = null,
    val error: String? = null,
    val saving: Boolean = false,
)
