package ru.elnoto.sleepyowl.core.jellyfin

/**
 * Сервер, к которому приложение привязывается сессией. [url] — публичный адрес,
 * он не меняется: routing-интерцептор подменяет origin только на время запроса.
 *
 * [localUrl] — тот же сервер, но по адресу в локальной сети.
 */
data class Server(
    val id: String,
    val name: String,
    val url: String,
    val localUrl: String? = null,
    val version: String? = null,
    val pingMs: Long? = null,
) {
    /** Куда слать запросы: LAN, если сервер его назвал, иначе публичный адрес. */
    val requestUrl: String get() = localUrl ?: url
}
