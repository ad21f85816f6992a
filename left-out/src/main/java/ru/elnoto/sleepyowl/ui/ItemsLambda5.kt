/*
 * Builds the cell of a lazy grid for one index: it looks up the item and draws a full-width Poster
 * using the view model's library, with a remembered callback that opens that item.
 */
package ru.elnoto.sleepyowl.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import org.jellyfin.sdk.model.api.BaseItemDto

internal class ItemsLambda5(
    private val items: List<BaseItemDto>,
    private val vm: BrowseViewModel,
    private val onOpen: (BaseItemDto) -> Unit,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // When the caller has not recorded whether scope or index changed, composer.changed checks
        // it and the result is added to dirty.
        if (changed and 6 == 0) dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        if (changed and 0x30 == 0) dirty = dirty or (if (composer.changed(index)) 32 else 16)
        if (composer.shouldExecute(dirty and 1, dirty and 0x93 != 146)) {
            val it = items[index]
            composer.startReplaceGroup(686105965)
            // The callback is rebuilt only when onOpen or the item instance changes; otherwise the
            // remembered one is reused.
            val invalid = composer.changed(onOpen) or composer.changedInstance(it)
            var open = composer.rememberedValue()
            if (invalid || open === Composer.Empty) {
                open = { onOpen(it) }
                composer.updateRememberedValue(open)
            }
            Poster(it, vm.library, Modifier.fillMaxWidth(), open as () -> Unit, composer, 448)
            composer.end(false)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
