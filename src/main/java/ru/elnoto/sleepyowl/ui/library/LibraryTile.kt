package ru.elnoto.sleepyowl.ui.library

import androidx.compose.ui.graphics.Color
import java.util.UUID

/** Плитка медиатеки. */
data class LibraryTile(
    val key: String,
    val id: UUID,
    val name: String,
    /** Подпись под заголовком. */
    val stats: String?,
    /** Цвет точки слева от заголовка. */
    val dot: Color,
    /** Обложки для мозаики плитки. */
    val art: List<String>,
)
