package ru.elnoto.sleepyowl.ui.library

import java.util.UUID

/** Число элементов библиотеки под текущим фильтром; null, если запрос не удался. */
internal suspend fun LibraryViewModel.countLibrary(id: UUID, unwatched: Boolean): Int? = runCatching {
    // runCatching also catches cancellation, returning null instead of rethrowing it.
    library.count(countQuery(id, unwatched))
}.getOrNull()
