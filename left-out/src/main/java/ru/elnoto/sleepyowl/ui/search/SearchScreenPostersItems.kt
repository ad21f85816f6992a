/*
 * Supplies per-index content for lazy grid items: each call reads the element at index, caches a
 * click action for it in the composition, and draws a poster or person card with a modifier built
 * from bottom padding, the anchored scroll and the screen focus. SearchScreenLambda21 builds it
 * with classId 2 for each result group's people, which reach the person branch. The caller's
 * changed flags decide whether the card is redrawn or skipped.
 */
@file:Suppress("UNCHECKED_CAST")

package ru.elnoto.sleepyowl.ui.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import okhttp3.internal.http2.`Http2Connection$ReaderRunnable`
import ru.elnoto.sleepyowl.ui.components.AnchoredScroll
import ru.elnoto.sleepyowl.ui.components.PosterCard
import ru.elnoto.sleepyowl.ui.components.PosterModel
import ru.elnoto.sleepyowl.ui.components.anchoredRow
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.remembered

// Grid item content for posters (classId 0 and 1) and person cards (other classIds).
class SearchScreenPostersItems(
    val items: List<*>,
    val open: (String) -> Unit,
    val anchored: AnchoredScroll,
    val focus: ScreenFocus,
    val classId: Byte
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // When the caller gave no flags for scope, the composer compares it itself and records 4
        // for changed or 2 for unchanged.
        if (changed and 6 == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // The same check for index records 32 or 16.
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked flags equal 146: scope and index unchanged, bit
        // 128 set by the caller and the low bit clear; with changed = 0 and nothing different,
        // dirty becomes 18, which is not 146, so the card is still drawn.
        if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            when (classId.toInt()) {
                0 -> {
                    val poster = items[index] as PosterModel
                    composer.startReplaceGroup(-1566462192)
                    // The click action is cached and rebuilt only when open or the poster changes
                    // or the slot is still empty, so PosterCard receives the same instance across
                    // recompositions.
                    val invalid = composer.changed(open) or composer.changed(poster)
                    var onClick = composer.rememberedValue()
                    if (invalid || onClick === Composer.Empty) {
                        onClick = SearchScreenPosterClick(open, poster, 0)
                        composer.updateRememberedValue(onClick)
                    }
                    val cardModifier = remembered(
                        anchoredRow(Modifier.padding(bottom = 18.dp), anchored),
                        focus,
                        poster.key,
                        false
                    )
                    PosterCard(poster, onClick as () -> Unit, cardModifier, composer, 0)
                    composer.endReplaceGroup()
                }
                1 -> {
                    // Same steps as branch 0 under a different group key; the click uses classId
                    // 2, which SearchScreenPosterClick handles like 0.
                    val poster = items[index] as PosterModel
                    composer.startReplaceGroup(-453417317)
                    val invalid = composer.changed(open) or composer.changed(poster)
                    var onClick = composer.rememberedValue()
                    if (invalid || onClick === Composer.Empty) {
                        onClick = SearchScreenPosterClick(open, poster, 2)
                        composer.updateRememberedValue(onClick)
                    }
                    val cardModifier = remembered(
                        anchoredRow(Modifier.padding(bottom = 18.dp), anchored),
                        focus,
                        poster.key,
                        false
                    )
                    PosterCard(poster, onClick as () -> Unit, cardModifier, composer, 0)
                    composer.endReplaceGroup()
                }
                else -> {
                    // Elements must be PersonCardModel here; a poster in this list fails the cast.
                    val person = items[index] as PersonCardModel
                    composer.startReplaceGroup(-2023188968)
                    val invalid = composer.changed(open) or composer.changed(person)
                    var onClick = composer.rememberedValue()
                    if (invalid || onClick === Composer.Empty) {
                        // The person click action is cached under the same rule as the poster
                        // branches.
                        onClick = `Http2Connection$ReaderRunnable`(open, person, 3)
                        composer.updateRememberedValue(onClick)
                    }
                    val cardModifier = remembered(
                        anchoredRow(Modifier.padding(bottom = 18.dp), anchored),
                        focus,
                        person.key,
                        false
                    )
                    PersonCard(person, onClick as () -> Unit, cardModifier, composer, 0)
                    composer.endReplaceGroup()
                }
            }
        } else {
            // Nothing relevant changed, so the previously composed card is kept.
            composer.skipToGroupEnd()
        }
    }
}
