package ru.elnoto.sleepyowl.ui.player

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.core.jellyfin.QuickConnectCode
import ru.elnoto.sleepyowl.core.jellyfin.Server
import ru.elnoto.sleepyowl.ui.Screen.License
import ru.elnoto.sleepyowl.ui.components.TextInputState
import ru.elnoto.sleepyowl.ui.model.CardMapper

/**
 * Russian plural forms: 1 and 21 give "серия"; 2 and 22 give "серии"; 11–14, 5 and 0 give "серий".
 */
private fun pluralSeries(n: Int): String {
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
        mod10 == 1 && mod100 != 11 -> "серия"
        mod10 in 2..4 && mod100 !in 12..14 -> "серии"
        else -> "серий"
    }
}

/** Список серий сезона текущего элемента и соседние серии. */
internal fun buildSeasonEpisodes(
    cards: CardMapper,
    summary: ItemSummary,
    all: List<ItemSummary>,
): SeasonEpisodes {
    // Is -1 when the item is missing. The idx guards below then give null neighbours instead of
    // the first episode.
    val idx = all.indexOfFirst { it.id == summary.id }
    // The listed episodes are from one season, but prev and next come from the whole series list,
    // so switching crosses season boundaries.
    val seasonEps = all.filter { it.seasonId == summary.seasonId }
    return SeasonEpisodes(
        seasonId = summary.id,
        seasonName = listOfNotNull(
            summary.seasonNumber?.let { "СЕЗОН $it" },
            "СЕРИИ",
        ).joinToString(" · "),
        progressLabel = "${seasonEps.size} ${pluralSeries(seasonEps.size)} · ${seasonEps.count { it.user.played }} просмотрено",
        episodes = seasonEps.map { ep ->
            EpisodeModel(
                key = "ep/${ep.id}",
                id = ep.id,
                code = ep.episodeNumber?.let { "E%02d".format(it) } ?: "",
                title = listOfNotNull(ep.episodeNumber?.let { "$it." }, ep.name).joinToString(" "),
                runtime = ep.runtimeMs?.let { "${it / 60_000} мин" },
                image = cards.image(ep.primary ?: ep.thumb ?: ep.backdrop, 180f, 101f),
                progress = ep.user.progress,
                watched = ep.user.played,
                isNew = CardMapper.isNew(ep),
            )
        },
        prevId = all.getOrNull(idx - 1)?.takeIf { idx > 0 }?.id,
        nextId = all.getOrNull(idx + 1)?.takeIf { idx >= 0 }?.id,
        nextEpisode = all.getOrNull(idx + 1)?.takeIf { idx >= 0 }?.let { next ->
            NextEpisode(
                id = next.id,
                title = listOfNotNull(next.seasonNumber?.let { "S$it" },
                    next.episodeNumber?.let { "E$it" }, next.name)
                    .joinToString(" · "),
                image = cards.image(next.primary ?: next.thumb ?: next.backdrop, 104f, 58.5f),
            )
        },
    )
}

/** QR-код со ссылкой QuickConnect на веб-клиент сервера. */
internal fun buildQrCode(server: Server, code: QuickConnectCode): ImageBitmap {
    val url = server.url + "/web/#/quickconnect?code=" + code.code
    // With margin 0 the bitmap has no quiet zone around the code.
    val hints = mapOf(
        EncodeHintType.MARGIN to 0,
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
    )
    // With size 0×0 the matrix has its natural size, one pixel per module.
    val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0, hints)
    val width = matrix.width
    val height = matrix.height
    // Тёмные модули на светлом фоне.
    val pixels = IntArray(width * height) { i ->
        if (matrix.get(i % width, i / width)) 0xFF0B0C12.toInt() else 0xFFF3F1FF.toInt()
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).asImageBitmap()
}

/** Текст лицензии из ассетов, разбитый на абзацы. */
internal fun readLicenseText(context: Context, license: License): List<String> {
    // Any open or read failure yields the fallback text as one paragraph.
    val text = runCatching {
        context.assets.open("licenses/${license.asset}").bufferedReader().use { reader -> reader.readText() }
    }.getOrElse { "Текст лицензии не найден." }
    // Blank lines split paragraphs, line breaks inside a paragraph become spaces, and empty
    // paragraphs are dropped.
    return text
        .split(Regex("\\n\\s*\\n"))
        .map { it.trim().replace(Regex("\\s*\\n\\s*"), " ") }
        .filter { it.isNotEmpty() }
}

/** В режиме редактирования фокусирует поле и показывает клавиатуру. */
internal fun setEditing(state: TextInputState, keyboard: SoftwareKeyboardController?) {
    if (state.editing) {
        // A failed focus request is swallowed, so the keyboard is still shown.
        runCatching { state.field.requestFocus() }
        keyboard?.show()
    }
}
