package ru.elnoto.sleepyowl.core.jellyfin

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response
import ru.elnoto.sleepyowl.core.common.Log

/**
 * Подменяет хост/порт/схему запроса на LAN, ПОКА задан [route].
 *
 * Запросы к публичному адресу сервера переписываются на его адрес в локальной
 * сети. При сетевой ошибке соединения с LAN интерцептор сам снимает маршрут,
 * повторяет запрос по публичному адресу и вызывает [onLocalFailed].
 */
class ServerRouting : Interceptor {

    /** Читается на каждый запрос из потоков OkHttp. */
    @Volatile private var route: HttpRoute? = null

    /** Текущий адрес в LAN без завершающего слэша или `null`, если маршрут не задан. */
    val localUrl: String? get() =
        route?.let { it.localUrl.toString().trimEnd('/') }

    /** Вызывается, когда LAN-адрес оказался недоступен и маршрут снят. */
    var onLocalFailed: (() -> Unit)? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // With no route set, every request goes out unchanged.
        val current = route ?: return chain.proceed(request)

        val url = request.url
        val remote = current.remoteUrl
        // Только запросы к публичному адресу этого сервера.
        if (url.host != remote.host || url.port != remote.port || url.scheme != remote.scheme) {
            return chain.proceed(request)
        }
        // .../Videos/... → {local}/Videos/... . Путь и хвост query не трогаем.
        val basePath = remote.encodedPath.trimEnd('/')
        // Requests outside the server's base path pass through unchanged. With remote base
        // `/jellyfin`, `/jellyfin/Videos/1?x=1` becomes `{lan}/Videos/1?x=1`.
        val relative = url.encodedPath
            .takeIf { it.startsWith(basePath) }
            ?.removePrefix(basePath)
            ?: return chain.proceed(request)
        val lan = current.localUrl.toString().trimEnd('/')
        val query = url.encodedQuery?.let { "?$it" }.orEmpty()
        // If the rebuilt LAN address doesn't parse, the request goes to the public address as is.
        val moved = (lan + relative + query).toHttpUrlOrNull() ?: return chain.proceed(request)

        return try {
            // Короткий connect-timeout, чтобы быстро откатиться на публичный адрес.
            chain.withConnectTimeout(1500, TimeUnit.MILLISECONDS)
                .proceed(request.newBuilder().url(moved).build())
        } catch (e: IOException) {
            // Only failures to connect cause a fallback. Read errors and cancelled calls are
            // rethrown, so a cancelled call is never retried.
            if (!e.isConnectFailure() || chain.call().isCanceled()) throw e
            Log.w(
                "LAN address %s unreachable (%s), using %s",
                current.localUrl,
                e.javaClass.simpleName,
                current.remoteUrl,
            )
            // Сбрасываем, только если set() не успел заменить route.
            if (route === current) route = null
            // Runs on the OkHttp thread of this request, before the retry by public address.
            onLocalFailed?.invoke()
            // The retry uses the original request with the chain's normal connect timeout.
            chain.proceed(request)
        }
    }

    /**
     * Установить (`localUrl`) или снять (`null`). Применяется к живым клиентам
     * мгновенно: интерцептор читает [route] на каждый запрос. Маршрут без разбора
     * не принимает — `null` или мусор равны «идём по публичному адресу».
     */
    internal fun set(local: String?, remote: String?) {
        val localUrl = local?.toHttpUrlOrNull()
        val remoteUrl = remote?.toHttpUrlOrNull()
        // Both addresses must parse. If either is null or invalid, the route is cleared.
        route = if (localUrl != null && remoteUrl != null) {
            HttpRoute(localUrl, remoteUrl)
        } else {
            null
        }
    }

    /**
     * Пара адресов, которые нужны друг другу. Хранится единым снимком, чтобы
     * readers в `intercept` не могли увидеть «локальный новый вместе с remote старый».
     */
    private data class HttpRoute(val localUrl: HttpUrl, val remoteUrl: HttpUrl)

    /**
     * «Адрес недостижим» — сбои, после которых LAN-маршрут стоит считать
     * мёртвым (некуда коннектиться). `SocketTimeoutException` учитывается, только
     * если в сообщении есть «connect».
     */
    private fun IOException.isConnectFailure(): Boolean = when (this) {
        is ConnectException, is NoRouteToHostException, is UnknownHostException -> true
        is SocketTimeoutException -> message?.contains("connect", ignoreCase = true) == true
        else -> false
    }
}
