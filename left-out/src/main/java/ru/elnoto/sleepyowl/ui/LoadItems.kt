package ru.elnoto.sleepyowl.ui

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import org.jellyfin.sdk.model.api.BaseItemDto

/** Loads the children of [screen]'s parent into [items]; a failure's message goes to [error]. */
internal suspend fun loadItems(
    vm: BrowseViewModel,
    screen: Screen.Items,
    items: MutableState<List<BaseItemDto>>,
    error: MutableState<String?>,
) {
    // Any Throwable is caught, except cancellation, which is rethrown. On failure items keeps its old value, and error
    // becomes null if the message is null.
    try {
        items.value = vm.library.browse(screen.parentId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        error.value = e.message
    }
}
