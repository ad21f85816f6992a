package ru.elnoto.sleepyowl.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

/**
 * Состояние поля ввода: признак редактирования и запросчики фокуса.
 */
class TextInputState {
    /**
     * Held in Compose state, so composables that read editing recompose whenever it changes.
     */
    internal var editing by mutableStateOf(false)
    val frame = FocusRequester()   // фокус рамки поля
    val field = FocusRequester()   // фокус самого поля ввода
}
