/*
 * Shows a license as a scrollable list: its asset text is read per asset name, split into
 * paragraphs and laid out under a heading of component and license name. The list itself holds
 * focus and scrolls on D-pad and page keys, so focus never moves onto items.
 */
package ru.elnoto.sleepyowl.ui.settings

import android.content.Context
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.Screen.License
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

/** Экран лицензии из ассета `licenses/<screen.asset>`. */
@Composable
fun LicenseScreen(screen: Screen.License) {
    val context = LocalContext.current
    // Starts empty, so only the heading shows until the read finishes.
    val licenses = remember { mutableStateOf<List<String>>(emptyList()) }
    // The read runs inside the effect and starts again when the asset name changes.
    LaunchedEffect(screen.asset) {
        licenses.value = readLicenseText(context, screen)
    }
    val state = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Явный FocusRequester: автофокус не гарантирован.
    val focusRequester = remember { FocusRequester() }
    // D-pad листает лист сам: клавиши вверх/вниз только трогают ленту, фокус не уходит.
    val density = LocalDensity.current
    // Step sizes are turned into pixels because animateScrollBy takes pixels.
    val linePx = with(density) { 120.dp.toPx() }
    val pagePx = with(density) { 400.dp.toPx() }
    // Runs after the first composition, when the focusRequester modifier below is already
    // attached.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    LazyColumn(
        state = state,
        contentPadding = PaddingValues(start = 60.dp, top = 44.dp, end = 60.dp, bottom = 80.dp),
        modifier =
            Modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .onKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                    // Key-up events and all other keys return false, so they pass on to other
                    // handlers.
                    val delta =
                        when (event.key) {
                            Key.DirectionDown -> linePx
                            Key.DirectionUp -> -linePx
                            Key.PageDown -> pagePx
                            Key.PageUp -> -pagePx
                            else -> return@onKeyEvent false
                        }
                    // Each press starts its own scroll animation; returning true consumes the key,
                    // so focus stays on the list.
                    scope.launch { state.animateScrollBy(delta) }
                    true
                }.focusable(),
    ) {
        // Recomposes with the paragraphs once licenses.value is set.
        licenseItems(screen, licenses.value)
    }
}

/** Заголовок (компонент и лицензия) и абзацы текста лицензии. */
fun LazyListScope.licenseItems(screen: Screen.License, paragraphs: List<String>) {
    // The heading is one item ahead of the paragraphs, so paragraph index n sits at list position
    // n + 1.
    item {
        Column(Modifier.padding(bottom = 18.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            BasicText(screen.name, style = AppType.Display.copy(fontSize = 28.sp))
            BasicText(screen.license, style = AppType.MonoMeta.copy(color = AppColors.Accent))
        }
    }
    val content = LicenseItemContent(paragraphs)
    // One lazy item per paragraph, each drawn by index through content.
    items(paragraphs.size) { index -> with(content) { Item(index) } }
}

/** Текст лицензии из ассетов, разбитый на абзацы. */
internal fun readLicenseText(context: Context, license: License): List<String> {
    // Any failure to open or read the asset, a missing file included, turns into the fallback
    // text, which then makes a single paragraph.
    val text = runCatching {
        context.assets.open("licenses/${license.asset}").bufferedReader().use { reader -> reader.readText() }
    }.getOrElse { "Текст лицензии не найден." }
    // Paragraphs are split on a blank line, which may hold whitespace, and single line breaks
    // inside one become spaces; "a\nb\n\n c" gives ["a b", "c"], and blank pieces are dropped.
    return text
        .split(Regex("\\n\\s*\\n"))
        .map { it.trim().replace(Regex("\\s*\\n\\s*"), " ") }
        .filter { it.isNotEmpty() }
}
