package ru.elnoto.sleepyowl.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONArray
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.playback.api.StreamSelection
import ru.elnoto.sleepyowl.ui.player.PlayerScreen
import ru.elnoto.sleepyowl.ui.player.TourInfo
import java.util.UUID

/** Пауза перед запуском очередного файла отладочного тура. */
@Composable
fun TourPending(
    index: Int,
    total: Int,
    entry: TourEntry,
    onStep: (Int) -> Unit,
    onBack: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    BackHandler(onBack = onBack)
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .focusRequester(focusRequester)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        Key.DirectionDown -> {
                            onStep(1)
                            true
                        }
                        Key.DirectionUp -> {
                            onStep(-1)
                            true
                        }
                        else -> false
                    }
                }.focusable(),
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center).padding(48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DebugText("Отладка: файл $index из $total", fontSize = 20.sp, color = Color(0xFF80CBC4))
            DebugText(entry.title, fontSize = 28.sp, color = Color.White)
            DebugText(entry.label, fontSize = 16.sp, color = Color.LightGray)
            DebugText(
                "Запуск через 2 с · ↓ дальше · ↑ назад",
                modifier = Modifier.padding(top = 24.dp),
                fontSize = 14.sp,
                color = Color.Gray,
            )
        }
    }
}

/** Отладочный тур по файлам из `assets/tour.json`. */
@Composable
fun TourScreen(
    startIndex: Int,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val entries =
        remember {
            runCatching {
                val text = context.assets.open("tour.json").bufferedReader().use { it.readText() }
                val array = JSONArray(text)
                (0 until array.length()).map { index ->
                    val obj = array.getJSONObject(index)
                    // id хранится без дефисов: восстанавливаем каноничный вид UUID.
                    val id =
                        UUID.fromString(
                            Regex("(.{8})(.{4})(.{4})(.{4})(.{12})")
                                .replace(obj.getString("id"), "\$1-\$2-\$3-\$4-\$5"),
                        )
                    // In org.json, isNull is also true when the key is absent, so a missing
                    // "audio" or "subtitle" becomes null rather than throwing.
                    TourEntry(
                        id,
                        obj.optString("title"),
                        if (obj.isNull("audio")) null else obj.getInt("audio"),
                        if (obj.isNull("subtitle")) null else obj.getInt("subtitle"),
                        obj.optString("label"),
                    )
                }
            }.onFailure { Log.w(it, "Tour list not loaded") }
                .getOrDefault(emptyList())
        }
    // For an empty list lastIndex is -1, and coerceIn(0, -1) would throw. maxOf keeps the range
    // valid until the empty check below returns.
    val current = rememberSaveable { mutableIntStateOf(startIndex.coerceIn(0, maxOf(entries.lastIndex, 0))) }
    // Starts equal to current, so the first entry plays at once without the 2-second pause.
    val launched = rememberSaveable { mutableIntStateOf(current.intValue) }
    if (entries.isEmpty()) {
        Box(Modifier.fillMaxSize()) {
            DebugText(
                "Список файлов для отладки пуст (assets/tour.json)",
                modifier = Modifier.align(Alignment.Center),
            )
        }
        return
    }
    // Each step restarts this effect and so resets the 2-second countdown. Only an index left
    // unchanged for 2 seconds gets launched.
    LaunchedEffect(current.intValue) {
        delay(2_000)
        launched.intValue = current.intValue
    }
    val entry = entries[current.intValue]
    // While current and launched differ, the pause screen shows instead of the player, so stepping
    // through entries does not start playback.
    if (current.intValue != launched.intValue) {
        // The displayed number is 1-based, so the first entry reads "1 of N".
        TourPending(
            current.intValue + 1,
            entries.size,
            entry,
            onStep = { step -> current.intValue = (current.intValue + step).coerceIn(0, entries.lastIndex) },
            onBack = onBack,
        )
        return
    }
    // Keyed on the index so every entry gets a fresh PlayerScreen and none of the previous entry's
    // state carries over.
    key(current.intValue) {
        PlayerScreen(
            Screen.Player(entry.id, 0L, StreamSelection(entry.audio, entry.subtitle), 0.5),
            onBack,
            tourInfo =
                TourInfo(entry.title, entry.label) {
                    // The callback advances to the next entry and stops at the last one. Because
                    // launched still holds the old index, the 2-second pause shows first.
                    current.intValue = (current.intValue + 1).coerceAtMost(entries.lastIndex)
                },
        )
    }
}
