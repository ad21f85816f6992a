package ru.elnoto.sleepyowl.core.jellyfin

import android.graphics.Bitmap
import android.os.SystemClock

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.HttpClientOptions
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import org.jellyfin.sdk.api.client.extensions.authenticateUserByName
import org.jellyfin.sdk.api.client.extensions.quickConnectApi
import org.jellyfin.sdk.api.client.extensions.systemApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.api.QuickConnectDto

import ru.elnoto.sleepyowl.core.common.Log

/**
 * Helpers for reaching and signing into a server that isn't authorised yet.
 *
 * After a successful login the acquired credentials are handed to [session].
 */
class ServerLogin(private val session: JellyfinSession) {

    /**
     * These read session on every use, so a replaced client or instance is picked up.
     */
    private val api get() = session.api
    private val jellyfin get() = session.jellyfin

    /** A bare, unauthenticated client for [serverUrl]. */
    private fun client(serverUrl: String, probe: Boolean): ApiClient =
        jellyfin.createApi(
            baseUrl = serverUrl,
            httpClientOptions = if (probe) PROBE_OPTIONS else LOGIN_OPTIONS,
            deviceInfo = api.deviceInfo,
        )

    /**
     * Resolves a typed server address (optionally with scheme/port/path) to a reachable [Server],
     * or null if no candidate URL answers.
     */
    suspend fun find(address: String): Server? = withContext(Dispatchers.IO) {
        if (address.isBlank()) return@withContext null
        for (candidate in candidateUrls(address)) {
            // Candidates are tried in order, and the first that answers wins.
            probe(candidate)?.let { return@withContext it }
        }
        null
    }

    /** Addresses to try for a typed [address]: with and without scheme, with Jellyfin's ports. */
    private fun candidateUrls(address: String): Collection<String> =
        jellyfin.discovery.getAddressCandidates(address)

    /**
     * Resolves LAN discovery replies to [Server]s, probing every reply in parallel. Replies whose
     * LAN address doesn't answer as the announced server are dropped.
     */
    suspend fun discover(): List<Server> = withContext(Dispatchers.IO) {
        val replies = LocalServerDiscovery(jellyfin).discover()
        // Results keep the order of the replies, minus the dropped ones. Probe never throws on
        // failure, so one bad reply can't fail the whole batch.
        replies.map { reply ->
            async {
                // The id must match the announced one, so a different server answering at the LAN
                // address is dropped rather than listed under this reply.
                val lanUrl = reply.lanUrl ?: return@async null
                val server = probe(lanUrl)?.takeIf { it.id == reply.id } ?: return@async null
                // A different https:// address advertised by the same server becomes its canonical URL.
                val advertisedUrl = reply.advertisedUrl
                    ?.takeIf { it != reply.lanUrl && it.startsWith("https://") }
                    ?.let { probe(it) }
                    ?.takeIf { it.id == reply.id }
                    ?.url
                // Requests keep going to the LAN address, while url may become the advertised
                // https address. An empty server name falls back to the name from the reply.
                server.copy(
                    name = server.name.ifEmpty { reply.name.orEmpty() },
                    url = advertisedUrl ?: server.url,
                    localUrl = lanUrl,
                )
            }
        }.awaitAll().filterNotNull()
    }

    /**
     * Asks a server whether a Quick Connect request has been authenticated yet. Throws
     * [QuickConnectExpiredException] when the server no longer knows the request.
     */
    suspend fun isQuickConnectApproved(server: Server, secret: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                client(server.requestUrl, probe = false).quickConnectApi
                    .getQuickConnectState(secret)
                    .content.authenticated
            } catch (e: InvalidStatusException) {
                // A 404 means the server has forgotten the secret. Any other status is rethrown as
                // is.
                if (e.status == 404) throw QuickConnectExpiredException("Quick Connect request expired")
                throw e
            }
        }

    /** Users that [server] lists on its sign-in screen. */
    suspend fun publicUsers(server: Server): List<PublicUser> = withContext(Dispatchers.IO) {
        client(server.requestUrl, probe = false).userApi.getPublicUsers().content.map { user ->
            PublicUser(id = user.id, name = user.name.orEmpty(), hasPassword = user.hasPassword)
        }
    }

    /**
     * Starts a Quick Connect request on [server] and returns its code and secret, or null when
     * Quick Connect is off on that server.
     */
    suspend fun startQuickConnect(server: Server): QuickConnectCode? = withContext(Dispatchers.IO) {
        val quickConnect = client(server.requestUrl, probe = false).quickConnectApi
        if (!quickConnect.getQuickConnectEnabled().content) return@withContext null
        val result = quickConnect.initiateQuickConnect().content
        QuickConnectCode(code = result.code, secret = result.secret)
    }

    /** QR-код со ссылкой QuickConnect на веб-клиент сервера. */
    fun quickConnectQr(server: Server, code: QuickConnectCode): ImageBitmap {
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

    /** Signs into [server] with a password and hands the result to [session]. */
    suspend fun login(server: Server, username: String, password: String) {
        val authenticated = withContext(Dispatchers.IO) {
            val userApi = client(server.requestUrl, probe = false).userApi
            userApi.authenticateUserByName(username, password).content
        }
        // This runs on the caller's dispatcher, not on IO.
        session.signedIn(server, authenticated)
    }

    /** Completes authentication with a Quick Connect secret once [isQuickConnectApproved] reports it approved. */
    suspend fun loginQuickConnect(server: Server, secret: String) {
        val authenticated = withContext(Dispatchers.IO) {
            client(server.requestUrl, probe = false).userApi
                .authenticateWithQuickConnect(QuickConnectDto(secret))
                .content
        }
        session.signedIn(server, authenticated)
    }

    /**
     * Pings a candidate [url] and, if it's a reachable Jellyfin server, returns a public [Server] (with no
     * user — that's added at login). Returns null for anything that isn't a responding Jellyfin server
     * (timeout, host not found, not Jellyfin).
     */
    suspend fun probe(url: String): Server? = withContext(Dispatchers.IO) {
        runCatching {
            val systemApi = client(url, probe = true).systemApi
            val info = systemApi.getPublicSystemInfo().content
            // The latency is taken from a second request to the same server.
            val start = SystemClock.elapsedRealtime()
            // The first call can include name resolution and connection setup, so only this second
            // call is timed.
            systemApi.getPublicSystemInfo()
            // A missing id makes checkNotNull throw, which the handler below turns into null, so a
            // reply without an id is never reported as a server.
            Server(
                id = checkNotNull(info.id),
                name = info.serverName.orEmpty(),
                url = url,
                version = info.version,
                pingMs = SystemClock.elapsedRealtime() - start,
            )
        }.getOrElse {
            Log.d("No Jellyfin server at %s: %s", url, it.toString())
            null
        }
    }

    private companion object {
        val LOGIN_OPTIONS = HttpClientOptions(
            requestTimeout = 15.seconds,
            connectTimeout = 5.seconds,
            socketTimeout = 15.seconds,
        )

        // Short timeouts for the reachability probe, so a dead host fails within a few seconds.
        val PROBE_OPTIONS = HttpClientOptions(
            requestTimeout = 3.seconds,
            connectTimeout = 2.seconds,
            socketTimeout = 3.seconds,
        )
    }
}
