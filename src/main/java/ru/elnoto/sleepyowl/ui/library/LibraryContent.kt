package ru.elnoto.sleepyowl.ui.library

import ru.elnoto.sleepyowl.core.data.model.ItemSort
import ru.elnoto.sleepyowl.ui.components.PosterModel
import ru.elnoto.sleepyowl.ui.components.WideModel
import java.util.UUID

/** Содержимое выбранной медиатеки. */
data class LibraryContent(
    val libraryId: UUID,
    /** «Продолжить» (resume). */
    val continueItems: List<WideModel>,
    /** «Последние» (latest). */
    val latest: List<PosterModel>,
    /** История медиатеки. */
    val history: List<PosterModel>,
    /** Подзаголовок секции «Все …». */
    val allTitle: String,
    /** Число записей для секции «Все…»; `null`, пока не известно. */
    val allCount: Int?,
    /** Текущая сортировка сетки «Все …». */
    val sort: ItemSort,
    /** Фильтр «Только непросмотренные» для сетки «Все …». */
    val unwatched: Boolean,
    /** Загруженные записи сетки «Все …». */
    val grid: List<PosterModel>,
    /** `true`, когда порций больше нет. */
    val gridComplete: Boolean,
) {
    /** Текст на месте пустой сетки: пока порции грузятся — «Загрузка…». */
    val gridNote: String
        get() = if (!gridComplete) "Загрузка…" else if (unwatched) "Всё просмотрено" else "Здесь пока пусто"
}
