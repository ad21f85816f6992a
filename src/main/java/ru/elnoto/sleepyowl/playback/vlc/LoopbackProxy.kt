/*
 * Runs a loopback HTTP server that VLC reads media from, relaying each request to the real server
 * through OkHttp. localUrl registers a random route key for each origin-and-token pair and
 * rewrites the address to point at 127.0.0.1. An accept thread starts one Connection thread per
 * socket, and that thread resolves the route back to an upstream URL. For an open-ended range it
 * first replays cached bytes and then fetches the rest; otherwise it streams the server response
 * straight through. Streamed bytes are stored in the shared cache, keyed by upstream URL, under a
 * lock on the cache object.
 */
package ru.elnoto.sleepyowl.playback.vlc

import android.os.SystemClock
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import ru.elnoto.sleepyowl.core.common.Log

/**
 * Локальный HTTP-мост между VLC и сервером.
 *
 * [localUrl] прячет адрес сервера за случайным ключом маршрута на 127.0.0.1 и убирает
 * токен из query; серверу прокси передаёт его заголовком Authorization.
 * Недавно прочитанные байты хранятся в [cache]: запрос с открытым диапазоном
 * сперва отдаётся оттуда, а остаток докачивается с сервера.
 */
internal class LoopbackProxy(private val client: OkHttpClient) : Closeable {
    /**
     * Port 0 lets the system choose a free port, which localUrl later reads through localPort; the
     * listener is bound to the loopback address with a backlog of 16.
     */
    private val server = ServerSocket(0, 16, InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)))
    /**
     * Maps 32-character hex route keys to their origin and token; serve reads it without a lock.
     */
    private val routes = ConcurrentHashMap<String, Route>()
    /**
     * The accept thread adds each connection and the connection removes itself when done, so close
     * can reach every request still running.
     */
    val connections = ConcurrentHashMap.newKeySet<Connection>()
    /**
     * incrementAndGet makes connection ids start at 1.
     */
    private val requestCounter = AtomicInteger()

    /** Кэш недавно прочитанных байт: блоки по [CHUNK], сверх [CACHE_BUDGET_BYTES]
     *  вытесняются в порядке записи. */
    private val cache = RecentBytesCache()
    /**
     * Counts bytes written to VLC from both the cache and the server.
     */
    val bytes = AtomicLong()

    /**
     * Volatile because close runs on another thread than the accept loop, the pump loops and
     * execute, which all read this flag.
     */
    @Volatile private var closed = false

    /**
     * The accept thread starts in the constructor; as a daemon it does not keep the process alive.
     */
    init {
        Thread(AcceptRunnable(), "vlc-proxy-accept").apply {
            isDaemon = true
            start()
        }
    }

    fun localUrl(remoteUrl: String): String {
        val url = remoteUrl.toHttpUrlOrNull() ?: return remoteUrl
        val upstream = url.splitTokens()
        // The origin keeps only scheme, host and port; path and query travel inside the local URL.
        val origin = HttpUrl.Builder()
            .scheme(url.scheme)
            .host(url.host)
            .port(url.port)
            .build()
        // Holding the lock makes search and insert a single step, so concurrent calls cannot
        // create two keys for one origin and token.
        val routeName = synchronized(routes) {
            routes.entries.firstOrNull { it.value.origin == origin && it.value.token == upstream.token }?.key ?: run {
                // 16 random bytes formatted with %02x give a 32-character key.
                val name = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
                routes[name] = Route(origin, upstream.token)
                name
            }
        }
        // encodedQuery is null when no parameters remain after the token is removed, so no "?" is
        // appended.
        val query = upstream.url.encodedQuery?.let { "?$it" }.orEmpty()
        return "http://127.0.0.1:${server.localPort}/$routeName${upstream.url.encodedPath}$query"
    }

    /**
     * Closing the server socket makes accept throw, and the accept loop then exits because closed
     * is already true.
     */
    override fun close() {
        if (closed) return
        closed = true
        runCatching { server.close() }
        // Обрываем запросы к серверу и сокеты, на которых ещё висят соединения.
        for (connection in connections) {
            connection.call?.cancel()
            runCatching { connection.socket.close() }
        }
        routes.clear()
    }

    /** Отделяет токен доступа (параметры [TOKEN_PARAMS] без учёта регистра) от адреса. */
    private fun HttpUrl.splitTokens(): Upstream {
        // Matching ignores case, so API_KEY is also taken; names keep their spelling from the URL
        // so that removeAllQueryParameters hits them exactly.
        val names = queryParameterNames.filter { name -> TOKEN_PARAMS.any { it.equals(name, ignoreCase = true) } }
        // With several token parameters, the first one that has a value wins; a bare "?api_key"
        // has no value and is skipped.
        val token = names.firstNotNullOfOrNull { queryParameter(it) }
        val cleanUrl = newBuilder().apply { names.forEach { name -> removeAllQueryParameters(name) } }.build()
        return Upstream(cleanUrl, token)
    }

    private class Route(val origin: HttpUrl, val token: String?)

    /**
     * The URL without the token, with the token carried separately, so execute can send it as a
     * header.
     */
    class Upstream(val url: HttpUrl, val token: String?)

    /** Обслуживает одно соединение VLC: разбирает запрос и отдаёт ответ из кэша или с сервера. */
    inner class Connection(
        val socket: Socket,
        private val id: Int,
    ) : Runnable {
        /**
         * Volatile because close cancels it from another thread; each execute replaces it with the
         * newest upstream call.
         */
        @Volatile var call: Call? = null
        /**
         * Built up as the request proceeds and logged once in run's finally block.
         */
        var summary = "?"

        /**
         * IOExceptions from serve, including the one thrown when the server's continuation does
         * not line up, end up only in the summary. The finally block always cancels the call,
         * closes the socket and deregisters the connection.
         */
        override fun run() {
            val started = SystemClock.elapsedRealtime()
            try {
                socket.tcpNoDelay = true
                // 30 000 ms bounds waiting for the request; both streaming paths reset it to 0.
                socket.soTimeout = 30_000
                serve(BufferedInputStream(socket.getInputStream()), socket.getOutputStream())
            } catch (e: IOException) {
                summary += " — прервано: ${e.message}"
            } finally {
                call?.cancel()
                runCatching { socket.close() }
                connections.remove(this)
                Log.d("", id, summary, SystemClock.elapsedRealtime() - started)
            }
        }

        /**
         * Sends GET unless method is HEAD. User-Agent is the only header copied from VLC. Identity
         * encoding keeps body bytes and Content-Length aligned with file offsets, which the cache
         * depends on. Returns null on IOException, including cancellation.
         */
        fun execute(upstream: Upstream, method: String, range: String?, headers: LinkedHashMap<String, String>): Response? {
            val builder = Request.Builder().url(upstream.url)
            if (method == "HEAD") builder.method("HEAD", null)
            if (range != null) builder.header("Range", range)
            headers["user-agent"]?.let { builder.header("User-Agent", it) }
            builder.header("Accept-Encoding", "identity")
            upstream.token?.let { builder.header("Authorization", "MediaBrowser Token=\"$it\"") }
            val call = client.newCall(builder.build())
            this.call = call
            // The call is stored before closed is checked, so a close that has already iterated
            // connections still cannot leave this call running.
            if (closed) call.cancel()
            return try {
                call.execute()
            } catch (e: IOException) {
                summary += " → ошибка сервера: ${e.message}"
                null
            }
        }

        /** Заголовок ответа уже ушёл VLC, поэтому сбой сервера остаётся только записать в сводку. */
        private fun reportUnavailable(reason: String) {
            summary += " → $reason"
        }

        /**
         * Reads the request line and header lines until a blank line. Header names are lowercased,
         * a later duplicate overwrites an earlier one, and lines with no colon or a leading colon
         * are ignored.
         */
        private fun serve(source: BufferedInputStream, sink: OutputStream) {
            val requestLine = source.readHttpLine() ?: return
            val headers = LinkedHashMap<String, String>()
            while (true) {
                val line = source.readHttpLine()
                if (line.isNullOrEmpty()) break
                val colon = line.indexOf(':')
                if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
            }

            // Missing parts become empty strings, which then lead to 405 or 404.
            val (method, target) = requestLine.split(' ').let { (it.getOrNull(0) ?: "") to (it.getOrNull(1) ?: "") }
            val rangeHeader = headers["range"]
            summary = "$method ${rangeHeader ?: "весь файл"}"
            if (method != "GET" && method != "HEAD") {
                summary += ""
                sink.writeHead(405, "Method Not Allowed", NO_BODY)
                return
            }

            val upstream = if (target.startsWith("/")) {
                // For "/<key>/Audio/1/stream?x=1" the key is the text between the first slash and
                // the next '/' or '?'. An empty remainder becomes "/", and a path or query that
                // will not build gives 404.
                val slash = target.indexOfAny(charArrayOf('/', '?'), 1).let { if (it < 0) target.length else it }
                val route = routes[target.substring(1, slash)]
                if (route != null) {
                    val rest = target.substring(slash)
                    val question = rest.indexOf('?')
                    val path = (if (question < 0) rest else rest.substring(0, question)).ifEmpty { "/" }
                    val query = if (question < 0) null else rest.substring(question + 1)
                    runCatching { route.origin.newBuilder().encodedPath(path).encodedQuery(query).build() }
                        .getOrNull()
                        ?.let { Upstream(it, route.token) }
                } else {
                    null
                }
            } else {
                null
            }
            if (upstream == null) {
                summary += ""
                sink.writeHead(404, "Not Found", NO_BODY)
                return
            }

            // The key is the URL without the token, so the same file reached with different tokens
            // shares cache entries.
            val key = upstream.url.toString()
            // Only the "bytes=N-" form matches; "bytes=0-99" or several ranges give null and go
            // straight to the server.
            val start = rangeHeader?.let { OPEN_RANGE.matchEntire(it)?.groupValues?.get(1)?.toLong() }
            val meta = synchronized(cache) { cache.entries[key]?.meta }
            // Needs metadata recorded by an earlier response that had a known total length.
            if (method == "GET" && start != null && meta != null && start < meta.totalLength) {
                val total = meta.totalLength
                summary += " → 206 через кэш"
                // With start 1000 and total 5000 this sends Content-Range bytes 1000-4999/5000 and
                // Content-Length 4000. The status is fixed here, before it is known how much the
                // cache or the server will supply.
                sink.writeHead(
                    206,
                    "Partial Content",
                    meta.headers + listOf(
                        "Content-Range" to "bytes $start-${total - 1}/$total",
                        "Content-Length" to "${total - start}",
                    ),
                )
                socket.soTimeout = 0
                // The run is taken under the cache lock, and its blocks are written after the lock
                // is released.
                val cached = synchronized(cache) { cache.contiguousRun(start, key) }
                var pos = start
                for ((blockStart, block) in cached) {
                    // Skips the part of a block that lies before pos: a block at 786432 with pos
                    // 1000000 is written from offset 213568.
                    val offset = (pos - blockStart).toInt()
                    sink.write(block, offset, block.size - offset)
                    pos += block.size - offset
                }
                val servedFromCache = pos - start
                bytes.addAndGet(servedFromCache)
                summary += ", из кэша ${servedFromCache / 1024}"
                // The whole range came from the cache.
                if (pos >= total) {
                    sink.flush()
                    return
                }
                // Остаток после закэшированного куска докачивается с сервера.
                val response = execute(upstream, "GET", "bytes=$pos-", headers)
                // The head has already gone out, so VLC is left with a short body.
                if (response == null) {
                    reportUnavailable("сервер недоступен")
                    return
                }
                response.use {
                    // Only a 206 that starts exactly at pos lines up with the bytes already sent;
                    // anything else aborts through run's catch.
                    if (it.code != 206 || !it.header("Content-Range").orEmpty().startsWith("bytes $pos-")) {
                        throw IOException("сервер ответил ${it.code} ${it.header("Content-Range").orEmpty()}")
                    }
                    // Passing pos lets the newly fetched bytes be cached right after the cached
                    // ones.
                    it.body.source().inputStream().pump(sink, key, pos)
                }
                return
            }

            // Direct path: VLC's original Range is forwarded unchanged.
            val response = execute(upstream, method, rangeHeader, headers)
            if (response == null) {
                sink.writeHead(502, "Bad Gateway", NO_BODY)
                return
            }
            response.use {
                val body = it.body
                // Copies only PASS_HEADERS, in their listed order.
                val clientHeaders = PASS_HEADERS.mapNotNull { name -> it.header(name)?.let { value -> name to value } }
                    .toMutableList()
                // Adds a Content-Length that OkHttp knows when the server sent none, so VLC learns
                // the size even though the connection closes.
                if (clientHeaders.none { (name, _) -> name == "Content-Length" } &&
                    body.contentLength() >= 0 &&
                    method == "GET") {
                    clientHeaders += "Content-Length" to body.contentLength().toString()
                }
                summary += "${it.code} ${it.header("Content-Range").orEmpty()}"
                sink.writeHead(it.code, it.message.ifEmpty { "Status" }, clientHeaders)
                if (method == "HEAD") return
                val contentRange = it.header("Content-Range")?.let { value -> CONTENT_RANGE.matchEntire(value) }
                // Gives the offset of the first body byte and the total: 206 "bytes 500-999/2000"
                // gives 500 and 2000; 200 with length 1234 gives 0 and 1234; anything else
                // disables caching.
                val (cacheStart, totalLength) = when {
                    it.code == 206 && contentRange != null ->
                        contentRange.groupValues[1].toLong() to contentRange.groupValues[2].toLong()
                    it.code == 200 && body.contentLength() >= 0 -> 0L to body.contentLength()
                    else -> null to null
                }
                if (cacheStart != null && totalLength != null) {
                    // Length and range headers are left out of the metadata because the cache path
                    // computes them per request.
                    cache.putMeta(key, RecentBytesCache.Meta(totalLength, clientHeaders.filterNot { (name, _) -> name in RANGE_HEADERS }))
                }
                body.source().inputStream().pump(sink, key, cacheStart)
            }
        }

        /** Перекачивает ответ сервера в VLC; при известной позиции [start] складывает
         *  прочитанное блоками по [CHUNK] в кэш. */
        private fun InputStream.pump(sink: OutputStream, key: String, start: Long?) {
            socket.soTimeout = 0
            // The read buffer is 64 KiB.
            val chunk = ByteArray(64 * 1024)
            val cacheBlock = ByteArray(CHUNK)
            var fill = 0
            // Stream offset where the pending cacheBlock begins.
            var flushed = start ?: 0L
            var written = 0L

            // Кладёт накопленный блок в кэш, если его ещё не покрывает уже сохранённый.
            fun flushCacheBlock() {
                // With no cache entry for the key, the block is dropped, but flushed still
                // advances so later offsets stay correct.
                if (start != null && fill > 0) {
                    val block = cacheBlock.copyOf(fill)
                    synchronized(cache) {
                        val entry = cache.entries[key] ?: return@synchronized
                        val containing = entry.blocks.floorEntry(flushed)
                        // Skips a block already covered: a stored block at 0 of 262144 covers a
                        // new one at 0 of 100000, but not one at 200000 of 100000, because 262144
                        // < 300000.
                        if (containing == null || containing.key + containing.value.size < flushed + block.size) {
                            // Replacing a block at the same offset subtracts its size and drops
                            // its order record, keeping size and order consistent.
                            entry.blocks.put(flushed, block)?.let {
                                cache.size -= it.size
                                cache.order.remove(key to flushed)
                            }
                            cache.size += block.size
                            // The order list holds (key, offset) pairs in write order, so eviction
                            // removes the oldest writes first.
                            cache.order.addLast(key to flushed)
                            // Evicts until the total is back within 33554432 bytes, counted across
                            // all keys.
                            while (cache.size > CACHE_BUDGET_BYTES) {
                                val evicted = cache.order.removeFirstOrNull() ?: break
                                val evictedEntry = cache.entries[evicted.first] ?: continue
                                evictedEntry.blocks.remove(evicted.second)?.let { cache.size -= it.size }
                            }
                        }
                    }
                }
                flushed += fill
                fill = 0
            }

            try {
                while (!closed) {
                    val read = read(chunk)
                    if (read < 0) break
                    // Splits reads across block boundaries: with fill 240000, a 65536-byte read
                    // stores 22144 bytes, completes the block and starts the next block with 43392
                    // bytes.
                    if (start != null) {
                        var offset = 0
                        while (offset < read) {
                            val part = minOf(read - offset, CHUNK - fill)
                            System.arraycopy(chunk, offset, cacheBlock, fill, part)
                            fill += part
                            offset += part
                            if (fill == CHUNK) flushCacheBlock()
                        }
                    }
                    // Bytes are copied into the cache before the write, so a failed write still
                    // leaves them for finally to store.
                    sink.write(chunk, 0, read)
                    written += read
                    bytes.addAndGet(read.toLong())
                }
                sink.flush()
            } finally {
                // Also stores the trailing partial block, whether the stream ended or was broken
                // off.
                flushCacheBlock()
                summary += ", с сервера ${written / 1024}"
            }
        }
    }

    companion object {
        /** Размер блока, которым прочитанные байты складываются в кэш. */
        private const val CHUNK = 256 * 1024
        /**
         * 32 shl 20 is 33554432 bytes shared by all cached files.
         */
        private const val CACHE_BUDGET_BYTES = 32L shl 20

        private val OPEN_RANGE = Regex("""bytes=(\d+)-""")
        /**
         * Group 1 is the first byte and group 2 is the total; the end offset is ignored.
         */
        private val CONTENT_RANGE = Regex("""bytes (\d+)-\d+/(\d+)""")
        private val RANGE_HEADERS = setOf("Content-Length", "Content-Range")
        // Параметры запроса, в которых приходит токен доступа к серверу.
        private val TOKEN_PARAMS = listOf("ApiKey", "api_key")
        private val PASS_HEADERS = listOf(
            "Content-Type",
            "Content-Length",
            "Content-Range",
            "Accept-Ranges",
            "Last-Modified",
            "ETag",
        )
        /**
         * Error responses declare an empty body.
         */
        private val NO_BODY = listOf("Content-Length" to "0")
        private val random = SecureRandom()
    }

    /**
     * An IOException while the proxy is open logs and ends the accept loop; other exceptions log
     * and continue; after close, the loop exits silently.
     */
    private inner class AcceptRunnable : Runnable {
        override fun run() {
            while (!closed) {
                try {
                    val socket = server.accept()
                    val connection = Connection(socket, requestCounter.incrementAndGet())
                    // Added before the thread starts, so its removal in run always comes after the
                    // add.
                    connections += connection
                    Thread(connection).apply {
                        isDaemon = true
                        start()
                    }
                }
                catch (e: IOException) {
                    if (!closed) {
                        Log.w(e, "loopback proxy accept")
                        return
                    }
                } catch (e: Exception) {
                    if (!closed) {
                        Log.e(e, "loopback proxy request")
                        continue
                    }
                    return
                }
            }
        }
    }
}

/**
 * Reads byte by byte, so each byte becomes one ISO-8859-1 character. Returns null only at EOF with
 * nothing read. A trailing CR is stripped, and a line of 16384 characters or more throws.
 */
@Throws(IOException::class)
private fun BufferedInputStream.readHttpLine(): String? {
    val line = StringBuilder()
    while (true) {
        val c = read()
        if (c < 0) return line.takeIf(StringBuilder::isNotEmpty)?.toString()
        if (c == '\n'.code) return line.toString().removeSuffix("\r")
        if (line.length >= 16_384) {
            throw IOException("HTTP line too long")
        }
        line.append(c.toChar())
    }
}

/**
 * Every response ends with Connection: close, so each socket carries one request. The head is
 * encoded as ISO-8859-1 and flushed at once, before any body bytes.
 */
@Throws(IOException::class)
private fun OutputStream.writeHead(
    code: Int,
    reason: String,
    headers: List<Pair<String, String>>,
) {
    write(
        buildString {
            append("HTTP/1.1 ")
            append(code)
            append(' ')
            append(reason)
            append("\r\n")
            headers.forEach { (name, value) -> append(name).append(": ").append(value).append("\r\n") }
            append("Connection: close\r\n\r\n")
        }.toByteArray(Charsets.ISO_8859_1),
    )
    flush()
}
