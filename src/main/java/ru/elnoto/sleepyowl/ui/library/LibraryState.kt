package ru.elnoto.sleepyowl.ui.library

import java.util.UUID

/** Состояние экрана «Медиатеки»: плитки, выбранная медиатека и её контент. */
data class LibraryState(
    val loading: Boolean = true,
    val error: String? = null,
    val tiles: List<LibraryTile> = emptyList(),
    /** Выбранная медиатека (по id); `null`, если не выбрана. */
    val selected: UUID? = null,
    val content: LibraryContent? = null,
    val contentError: String? = null,
)
