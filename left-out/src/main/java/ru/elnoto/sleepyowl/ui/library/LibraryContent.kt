package ru.elnoto.sleepyowl.ui.library

import ru.elnoto.sleepyowl.core.data.model.ItemSort
import java.util.UUID

/** Содержимое выбранной медиатеки. */
data class LibraryContent(
    val libraryId: UUID,
    /** «Продолжить» (resume). */
    val continueItems: List<*>,
    /** «Последние» (latest). */
    val latest: List<*>,
    /** История медиатеки. */
    val history: List<*>,
    /** Подзаголовок секции «Все …». */
    val allTitle: String,
    /** Число записей для секции «Все…»; `null`, пока не известно. */
    val allCount: Int?,
    /** Текущая сортировка сетки «Все …». */
    val sort: ItemSort,
    /** Фильтр «Только непросмотренные» для сетки «Все …». */
    val unwatched: Boolean,
    /** Загруженные записи сетки «Все …». */
    val grid: List<*>,
    /** `true`, когда порций больше нет. */
    val gridComplete: Boolean,
)
