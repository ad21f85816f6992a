// Stand-in for a Jellyfin server (tests and the start): HTTP on 127.0.0.1 answering the endpoints the
// app's Jellyfin SDK calls, from library.json and the state it keeps in memory; main() runs it alone.
package stubs.jellyfin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A playback report as the app sent it: event is "start", "progress" or "stopped". */
data class PlaybackReport(
    val event: String,
    val userId: UUID,
    val itemId: UUID,
    val positionTicks: Long?,
    val isPaused: Boolean,
    val playSessionId: String?,
    val mediaSourceId: String?,
    val playMethod: String?,
    val deviceId: String?,
    val body: JsonObject,
)

/** A pending Quick Connect request; [userId] is set once a user approved its code. */
class QuickConnectRequest(
    val code: String,
    val secret: String,
    val deviceId: String,
    val deviceName: String,
    val appName: String,
    val appVersion: String,
    val dateAdded: Instant,
    @Volatile var expiresAt: Long,
    @Volatile var userId: UUID? = null,
)

/** A signed-in device: what the token stands for. */
class Session(val token: String, val userId: UUID, val deviceId: String, val deviceName: String, val client: String, val version: String)

class HttpError(val status: Int, message: String) : Exception(message)

private object Sent

/** A damaged file of [size] bytes: nothing a demuxer knows. */
private class Damaged(val size: Long)

class JellyfinStandIn(
    port: Int = Integer.getInteger(PORT_PROPERTY, 0),
    data: String = "jellyfin/library.json",
    /** UDP discovery port on 127.0.0.1; -1 leaves discovery off. */
    private val discoveryPort: Int = Integer.getInteger(DISCOVERY_PROPERTY, 7359),
) : AutoCloseable {
    val library: Library = Library.load(data)
    private val lock = Any()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(LOOPBACK, port), 0)
    private var pool: ExecutorService? = null
    private var discovery: Discovery? = null
    private val random = SecureRandom()
    private val sessions = LinkedHashMap<String, Session>()
    private val quickConnect = LinkedHashMap<String, QuickConnectRequest>()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    val serverId: String get() = library.serverId
    val serverName: String get() = library.serverName

    /** Start, progress and stop reports, in the order they came. */
    val reports: MutableList<PlaybackReport> = CopyOnWriteArrayList()
    /** The bodies of PlaybackInfo requests (PlaybackInfoDto: DeviceProfile, MaxStreamingBitrate, ...), in order. */
    val playbackInfos: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** Every request as "METHOD /path?query". */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    /** Requests no route answered (404, also printed to stderr). */
    val unknown: MutableList<String> = CopyOnWriteArrayList()
    /** Datagrams heard by the discovery listener. */
    val discoveryHeard: List<String> get() = discovery?.heard ?: emptyList()

    @Volatile var quickConnectEnabled = true
    @Volatile var quickConnectTtlMillis = 10 * 60_000L
    /** False: PlaybackInfo offers no direct play, only the TranscodingUrl. */
    @Volatile var allowDirectPlay = true
    /** True: the items' files are damaged (no demuxer reads them); transcodes still play. */
    @Volatile var damagedFiles = false
    /** Print each request to stderr. */
    @Volatile var verbose = java.lang.Boolean.getBoolean("jellyfin.standin.verbose")
    /** Length of every media stream in seconds; null: each item's own runtime. */
    var streamSeconds: Long?
        get() = library.streamSeconds
        set(value) { library.streamSeconds = value }

    fun start(): JellyfinStandIn {
        pool = Executors.newCachedThreadPool { r -> Thread(r, "jellyfin-standin-http").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        if (discoveryPort >= 0) {
            discovery = try {
                Discovery(discoveryPort) {
                    """{"Address":"$baseUrl","Id":"$serverId","Name":"$serverName","EndpointAddress":null}"""
                }
            } catch (e: java.io.IOException) {
                System.err.println("[jellyfin stand-in] no discovery: udp 127.0.0.1:$discoveryPort not free ($e)")
                null
            }
        }
        return this
    }

    fun stop() {
        discovery?.close()
        discovery = null
        server.stop(0)
        pool?.shutdownNow()
    }

    override fun close() = stop()

    // ---- what a test or the start reads and does ---------------------------------------------

    fun userId(name: String): UUID = library.userByName(name)?.id ?: error("no user $name")
    fun itemId(name: String): UUID = library.items.values.first { it.name == name }.id

    /** A copy of what the server keeps for [user] (a name) and [itemId]. */
    fun userData(user: String, itemId: UUID): UserItemData = synchronized(lock) {
        library.data(library.userByName(user)!!, library.items[itemId]!!).copy()
    }

    fun isPlayed(user: String, itemId: UUID): Boolean = synchronized(lock) {
        library.played(library.userByName(user)!!, library.items[itemId]!!)
    }

    fun configuration(user: String): JsonObject = synchronized(lock) { library.userByName(user)!!.configuration }

    /** Signs [user] in as the app would and returns the access token. */
    fun signIn(user: String, deviceId: String = "standin-device"): String = synchronized(lock) {
        newSession(library.userByName(user) ?: error("no user $user"), mapOf("DeviceId" to deviceId)).token
    }

    val tokens: Map<String, UUID> get() = synchronized(lock) { sessions.mapValues { it.value.userId } }

    /** Forgets every token: the next user call of any client gets 401. */
    fun revokeTokens() = synchronized(lock) { sessions.clear() }

    val quickConnectRequests: List<QuickConnectRequest> get() = synchronized(lock) { quickConnect.values.toList() }

    /** Approves a pending Quick Connect [code] for [user] (a name; the first user if null). */
    fun approveQuickConnect(code: String, user: String? = null): Boolean = synchronized(lock) {
        val u = user?.let { library.userByName(it) } ?: library.users.first()
        val request = pending().firstOrNull { it.code == code.filter(Char::isDigit) } ?: return false
        request.userId = u.id
        true
    }

    /** Lets [code] (every code if null) expire now: its secret then answers 404. */
    fun expireQuickConnect(code: String? = null) = synchronized(lock) {
        quickConnect.values.filter { code == null || it.code == code }.forEach { it.expiresAt = 0 }
        pending()
        Unit
    }

    private fun pending(): List<QuickConnectRequest> {
        val now = System.currentTimeMillis()
        quickConnect.values.removeIf { it.expiresAt <= now }
        return quickConnect.values.toList()
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private class Route(val methods: Set<String>, val regex: Regex, val public: Boolean, val handler: (Call) -> Any?)

    private val routes = mutableListOf<Route>()

    private fun route(methods: String, path: String, public: Boolean = false, handler: (Call) -> Any?) {
        routes += Route(methods.split('|').toSet(), Regex(path.replace("{id}", ID), RegexOption.IGNORE_CASE), public, handler)
    }

    /** One request: its path groups, query, body and the signed-in user behind its token. */
    inner class Call(val ex: HttpExchange, val groups: List<String>) {
        val params: Params = Params(
            (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.map {
                val k = it.substringBefore('=')
                URLDecoder.decode(k, "UTF-8").lowercase() to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }.groupBy({ it.first }, { it.second })
        )
        val auth: Map<String, String> = (ex.requestHeaders.getFirst("Authorization") ?: ex.requestHeaders.getFirst("X-Emby-Authorization") ?: "")
            .let { h -> Regex("(\\w+)=\"([^\"]*)\"").findAll(h).associate { it.groupValues[1] to URLDecoder.decode(it.groupValues[2], "UTF-8") } }
        val token: String? = auth["Token"] ?: ex.requestHeaders.getFirst("X-Emby-Token") ?: ex.requestHeaders.getFirst("X-MediaBrowser-Token")
            ?: params.str("api_key") ?: params.str("ApiKey")
        val body: JsonObject by lazy {
            val text = ex.requestBody.readBytes().decodeToString()
            if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        }
        val session: Session? get() = token?.let { sessions[it] }

        /** The user a call is for: the path's or userId's, else the token's. */
        fun user(explicit: String? = null): User {
            val own = session ?: throw HttpError(401, "missing or unknown token")
            val id = explicit?.let { uuidOrNull(it) } ?: params.uuid("userId") ?: own.userId
            return library.user(id) ?: throw HttpError(404, "no user $id")
        }

        fun item(group: Int): Item = library.items[uuidOrNull(groups[group])] ?: throw HttpError(404, "no item ${groups[group]}")
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val line = "${ex.requestMethod} $path${ex.requestURI.rawQuery?.let { "?$it" } ?: ""}"
        requests += line
        if (verbose) System.err.println("[jellyfin stand-in] $line")
        try {
            val match = routes.firstNotNullOfOrNull { r ->
                if (ex.requestMethod.uppercase() !in r.methods) null else r.regex.matchEntire(path)?.let { r to it }
            }
            if (match == null) {
                unknown += line
                System.err.println("[jellyfin stand-in] 404, no route: $line")
                throw HttpError(404, "no route")
            }
            val (r, m) = match
            val call = Call(ex, m.groupValues.map { URLDecoder.decode(it, "UTF-8") })
            val result = if (r.public) synchronized(lock) { r.handler(call) } else synchronized(lock) {
                call.session ?: throw HttpError(401, "missing or unknown token")
                r.handler(call)
            }
            when (result) {
                Sent -> Unit
                is Pair<*, *> -> serveBytes(ex, result.first as String, (result.second as ByteArray).size.toLong()) { o, b, n ->
                    System.arraycopy(result.second as ByteArray, o.toInt(), b, 0, n)
                }
                is Wav -> serveBytes(ex, "audio/wav", result.size, result::read)
                is Mkv -> serveBytes(ex, "video/x-matroska", result.size, result::read)
                is Damaged -> serveBytes(ex, "video/x-matroska", result.size) { _, b, n -> b.fill(0x5A, 0, n) }
                is JsonElement -> send(ex, 200, "application/json; charset=utf-8", result.toString().toByteArray())
                else -> send(ex, 204, null, null)
            }
        } catch (e: HttpError) {
            send(ex, e.status, "text/plain; charset=utf-8", e.message?.toByteArray())
        } catch (e: Exception) {
            System.err.println("[jellyfin stand-in] 500 on $line")
            e.printStackTrace()
            runCatching { send(ex, 500, "text/plain; charset=utf-8", e.toString().toByteArray()) }
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String?, body: ByteArray?) {
        if (type != null) ex.responseHeaders.add("Content-Type", type)
        if (body == null || body.isEmpty()) ex.sendResponseHeaders(status, -1)
        else {
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        ex.close()
    }

    private fun hexToken(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun newSession(user: User, auth: Map<String, String>): Session {
        val s = Session(hexToken(16), user.id, auth["DeviceId"] ?: "unknown-device", auth["Device"] ?: "Unknown",
            auth["Client"] ?: "Unknown", auth["Version"] ?: "0")
        sessions[s.token] = s
        return s
    }

    private fun authResult(user: User, s: Session) = buildJsonObject {
        val now = date(Instant.now())
        put("User", library.userDto(user))
        put("SessionInfo", buildJsonObject {
            put("PlayableMediaTypes", JsonArray(emptyList())); put("Id", hexToken(16)); put("UserId", hex(user.id))
            put("UserName", user.name); put("Client", s.client); put("LastActivityDate", now); put("LastPlaybackCheckIn", now)
            put("DeviceName", s.deviceName); put("DeviceId", s.deviceId); put("ApplicationVersion", s.version)
            put("IsActive", true); put("SupportsMediaControl", false); put("SupportsRemoteControl", false)
            put("HasCustomDeviceName", false); put("ServerId", serverId); put("SupportedCommands", JsonArray(emptyList()))
        })
        put("AccessToken", s.token)
        put("ServerId", serverId)
    }

    private fun quickConnectJson(r: QuickConnectRequest) = buildJsonObject {
        put("Authenticated", r.userId != null); put("Secret", r.secret); put("Code", r.code)
        put("DeviceId", r.deviceId); put("DeviceName", r.deviceName); put("AppName", r.appName); put("AppVersion", r.appVersion)
        put("DateAdded", date(r.dateAdded))
    }

    private fun image(c: Call, key: Any, type: String): Pair<String, ByteArray> {
        val (dw, dh) = when (type.lowercase()) {
            "primary" -> 200 to 300
            "logo" -> 400 to 150
            else -> 480 to 270
        }
        val w = (c.params.int("fillWidth") ?: c.params.int("width") ?: c.params.int("maxWidth") ?: dw).coerceIn(1, 1920)
        val h = (c.params.int("fillHeight") ?: c.params.int("height") ?: c.params.int("maxHeight") ?: (w * dh / dw)).coerceIn(1, 1080)
        // A Jellyfin server returns the image stored for the item or user and 404 when there is
        // none; here every key and type gives a generated solid-colour PNG, sized from fillWidth,
        // width or maxWidth (else the type's default) and clamped to 1920×1080.
        return "image/png" to Png.solid(w, h, Png.colourOf("$key/${type.lowercase()}"))
    }

    private fun report(c: Call, event: String) {
        val b = c.body
        val user = c.user()
        val item = library.items[uuidOrNull(b.str("ItemId"))] ?: throw HttpError(404, "no item ${b.str("ItemId")}")
        val position = b.str("PositionTicks")?.toLongOrNull()
        reports += PlaybackReport(event, user.id, item.id, position, b.bool("IsPaused") ?: false, b.str("PlaySessionId"),
            b.str("MediaSourceId"), b.str("PlayMethod"), c.session?.deviceId, b)
        when (event) {
            "start" -> library.data(user, item).lastPlayedDate = Instant.now()
            "progress" -> if (position != null) library.data(user, item).playbackPositionTicks = position
            "stopped" -> library.stopped(user, item, position)
        }
    }

    private fun playbackInfo(c: Call, item: Item): JsonObject {
        val b = c.body
        playbackInfos += b
        fun opt(key: String): String? = b.str(key) ?: c.params.str(key)
        val user = c.user(opt("UserId"))
        val maxBitrate = opt("MaxStreamingBitrate")?.toLongOrNull()
        // A Jellyfin server checks the posted DeviceProfile against the file's container and
        // codecs to choose direct play or a transcode; here the profile is only recorded in
        // playbackInfos, and the choice rests on allowDirectPlay, EnableDirectPlay and
        // MaxStreamingBitrate against the file's bitrate.
        val direct = allowDirectPlay && opt("EnableDirectPlay")?.toBooleanStrictOrNull() != false &&
            (maxBitrate == null || maxBitrate >= library.mkv(item).bitrate)
        val options = PlaybackOptions(hexToken(16), c.token, c.auth["DeviceId"], opt("AudioStreamIndex")?.toIntOrNull(),
            opt("SubtitleStreamIndex")?.toIntOrNull(), direct)
        return buildJsonObject {
            put("MediaSources", buildJsonArray { add(library.mediaSource(item, user, options)) })
            put("PlaySessionId", options.playSessionId)
        }
    }

    init {
        val u = "/Users/([^/]+)"
        // system and sign-in: no token needed
        route("GET", "/System/Info/Public", public = true) {
            buildJsonObject {
                put("LocalAddress", baseUrl); put("ServerName", serverName); put("Version", library.version)
                put("ProductName", "Jellyfin Server"); put("OperatingSystem", ""); put("Id", serverId)
                put("StartupWizardCompleted", true)
            }
        }
        route("GET|POST", "/System/Ping", public = true) { JsonPrimitive("Jellyfin Server") }
        route("GET", "/Users/Public", public = true) { JsonArray(library.users.filter { !it.hidden }.map { library.userDto(it) }) }
        route("POST", "/Users/AuthenticateByName", public = true) { c ->
            val user = library.userByName(c.body.str("Username") ?: "")
            if (user == null || user.password != (c.body.str("Pw") ?: "")) throw HttpError(401, "Invalid username or password")
            authResult(user, newSession(user, c.auth))
        }
        route("POST", "/Users/AuthenticateWithQuickConnect", public = true) { c ->
            val request = pending().firstOrNull { it.secret == c.body.str("Secret") } ?: throw HttpError(404, "Unknown secret")
            val user = request.userId?.let { library.user(it) } ?: throw HttpError(403, "Quick Connect request not approved")
            quickConnect.remove(request.secret)
            authResult(user, newSession(user, c.auth + mapOf("DeviceId" to request.deviceId, "Device" to request.deviceName)))
        }
        route("GET", "/QuickConnect/Enabled", public = true) { JsonPrimitive(quickConnectEnabled) }
        route("GET|POST", "/QuickConnect/Initiate", public = true) { c ->
            if (!quickConnectEnabled) throw HttpError(401, "Quick Connect is disabled")
            var code: String
            do code = "%06d".format(random.nextInt(1_000_000)) while (pending().any { it.code == code })
            val request = QuickConnectRequest(code, hexToken(32), c.auth["DeviceId"] ?: "", c.auth["Device"] ?: "",
                c.auth["Client"] ?: "", c.auth["Version"] ?: "", Instant.now(), System.currentTimeMillis() + quickConnectTtlMillis)
            quickConnect[request.secret] = request
            quickConnectJson(request)
        }
        route("GET", "/QuickConnect/Connect", public = true) { c ->
            quickConnectJson(pending().firstOrNull { it.secret == c.params.str("secret") } ?: throw HttpError(404, "Unknown secret"))
        }
        route("POST", "/QuickConnect/Authorize") { c ->
            if (!approveQuickConnect(c.params.str("code") ?: "", c.user().name)) throw HttpError(404, "Unknown code")
            JsonPrimitive(true)
        }
        route("GET", "/UserImage", public = true) { c -> image(c, c.params.str("userId") ?: "", "primary") }
        route("GET", "$u/Images/(\\w+)(/.*)?", public = true) { c -> image(c, uuidOrNull(c.groups[1]) ?: "", c.groups[2]) }

        // users
        route("GET", "/Users") { c ->
            val hidden = c.params.bool("isHidden")
            JsonArray(library.users.filter { hidden == null || it.hidden == hidden }.map { library.userDto(it) })
        }
        route("GET", "/Users/Me") { c -> library.userDto(c.user()) }
        route("GET", "/Users/{id}") { c -> library.userDto(c.user(c.groups[1])) }
        route("POST", "/Users/Configuration") { c -> c.user().let { it.configuration = JsonObject(it.configuration + c.body) } }
        route("POST", "/Users/{id}/Configuration") { c -> c.user(c.groups[1]).let { it.configuration = JsonObject(it.configuration + c.body) } }
        route("POST", "/Sessions/Logout") { c -> sessions.remove(c.token) }
        route("POST", "/Sessions/Capabilities(/Full)?") { null }

        // library
        route("GET", "/UserViews|$u/Views") { c ->
            val user = c.user(c.groups.getOrNull(1)?.takeIf { it.isNotEmpty() })
            library.result(library.views.map { library.dto(it, user) })
        }
        route("GET", "/Items|$u/Items") { c -> library.queryItems(c.user(c.groups[1].ifEmpty { null }), c.params) }
        route("GET", "/Items/Latest|$u/Items/Latest") { c -> library.latest(c.user(c.groups[1].ifEmpty { null }), c.params) }
        route("GET", "/UserItems/Resume|$u/Items/Resume") { c -> library.resume(c.user(c.groups[1].ifEmpty { null }), c.params) }
        route("GET", "(?:$u)?/Items/{id}") { c -> library.dto(c.item(2), c.user(c.groups[1].ifEmpty { null })) }
        route("GET", "/(?:Items|Movies|Shows)/{id}/Similar") { c -> library.similar(c.user(), c.item(1), c.params) }
        route("GET", "/Items/{id}/Images/(\\w+)(/.*)?", public = true) { c -> image(c, c.item(1).id, c.groups[2]) }
        route("GET", "/UserItems/{id}/UserData") { c -> library.userDataJson(c.user(), c.item(1)) }
        route("POST", "/UserItems/{id}/UserData") { c ->
            val (user, item) = c.user() to c.item(1)
            val d = library.data(user, item)
            c.body.str("PlaybackPositionTicks")?.toLongOrNull()?.let { d.playbackPositionTicks = it }
            c.body.bool("IsFavorite")?.let { d.isFavorite = it }
            c.body.bool("Played")?.let { library.setPlayed(user, item, it) }
            library.userDataJson(user, item)
        }
        route("POST|DELETE", "(?:/UserFavoriteItems|$u/FavoriteItems)/{id}") { c ->
            val (user, item) = c.user(c.groups[1].ifEmpty { null }) to c.item(2)
            library.setFavorite(user, item, c.ex.requestMethod == "POST")
            library.userDataJson(user, item)
        }
        route("POST|DELETE", "(?:/UserPlayedItems|$u/PlayedItems)/{id}") { c ->
            val (user, item) = c.user(c.groups[1].ifEmpty { null }) to c.item(2)
            library.setPlayed(user, item, c.ex.requestMethod == "POST",
                parseDate(c.params.str("datePlayed")) ?: Instant.now())
            library.userDataJson(user, item)
        }
        route("GET", "/Shows/NextUp") { c -> library.nextUp(c.user(), c.params) }
        route("GET", "/Shows/{id}/Seasons") { c -> library.seasons(c.user(), c.item(1), c.params) }
        route("GET", "/Shows/{id}/Episodes") { c -> library.episodes(c.user(), c.item(1), c.params) }
        route("GET", "/Persons") { c -> library.persons(c.user(), c.params) }
        route("GET", "/Persons/([^/]+)") { c ->
            library.dto(library.people.firstOrNull { it.name.equals(c.groups[1], true) } ?: throw HttpError(404, "no person"), c.user())
        }
        route("GET", "/MediaSegments/{id}") { c -> library.segments(c.item(1), c.params) }

        // playback
        route("GET|POST", "/Items/{id}/PlaybackInfo") { c -> playbackInfo(c, c.item(1)) }
        route("POST", "/Sessions/Playing") { c -> report(c, "start") }
        route("POST", "/Sessions/Playing/Progress") { c -> report(c, "progress") }
        route("POST", "/Sessions/Playing/Stopped") { c -> report(c, "stopped") }
        route("POST", "/Sessions/Playing/Ping") { null }
        route("DELETE", "/Videos/ActiveEncodings") { null }
        // the file itself; a transcode (stream.wav) is its chosen audio as a WAV
        route("GET|HEAD", "/Videos/{id}/stream(\\.\\w+)?") { c ->
            if (c.groups[2] == ".wav") library.wav(c.item(1))
            else library.mkv(c.item(1)).let { if (damagedFiles) Damaged(it.size) else it }
        }
        // A Jellyfin server reads or extracts the subtitle stream and converts it to the requested
        // format; here the cues are generated from the stream's title or language and the length
        // of the item's audio, served as WebVTT for vtt/webvtt and as SubRip for any other format.
        route("GET", "/Videos/{id}/([^/]+)/Subtitles/(\\d+)(?:/\\d+)?/Stream\\.(\\w+)") { c ->
            val item = c.item(1)
            val stream = library.streams(item).firstOrNull { it.int("Index") == c.groups[3].toInt() && it.str("Type") == "Subtitle" }
                ?: throw HttpError(404, "no subtitle stream ${c.groups[3]}")
            val format = c.groups[4]
            val type = if (format.lowercase() in setOf("vtt", "webvtt")) "text/vtt" else "application/x-subrip"
            val title = stream.str("Title") ?: stream.str("Language") ?: "Subtitle ${c.groups[3]}"
            "$type; charset=utf-8" to subtitles(item, title, library.wav(item).seconds, format).toByteArray()
        }
    }

    companion object {
        const val PORT_PROPERTY = "jellyfin.standin.port"
        const val DISCOVERY_PROPERTY = "jellyfin.standin.discoveryPort"
        private const val ID = "([0-9a-fA-F]{8}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{12})"
    }
}

/**
 * Runs the stand-in alone and prints its address. Reads commands from stdin while it has one:
 * "approve CODE [user]", "expire", "codes", "reports", "quit".
 */
fun main() {
    val standIn = JellyfinStandIn().apply { verbose = true }.start()
    println("Jellyfin stand-in \"${standIn.serverName}\" (id ${standIn.serverId}) at ${standIn.baseUrl}")
    val udp = Integer.getInteger(JellyfinStandIn.DISCOVERY_PROPERTY, 7359)
    println("discovery: ${if (udp < 0) "off" else "udp 127.0.0.1:$udp"}; users: " +
        standIn.library.users.joinToString { "${it.name}/${it.password.ifEmpty { "(no password)" }}${if (it.hidden) " (hidden)" else ""}" })
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    val input = generateSequence { readlnOrNull() }
    for (line in input) {
        val words = line.trim().split(Regex("\\s+"))
        when (words.firstOrNull()) {
            "approve" -> println(if (standIn.approveQuickConnect(words.getOrElse(1) { "" }, words.getOrNull(2))) "approved" else "no such code")
            "expire" -> { standIn.expireQuickConnect(); println("codes expired") }
            "codes" -> standIn.quickConnectRequests.forEach { println("${it.code} ${it.deviceName} approved=${it.userId != null}") }
            "reports" -> standIn.reports.forEach { println(it.copy(body = JsonObject(emptyMap()))) }
            "quit" -> { standIn.stop(); return }
            else -> if (line.isNotBlank()) println("commands: approve CODE [user], expire, codes, reports, quit")
        }
    }
    // stdin closed (e.g. taken by the build): keep serving until the process is stopped
    Thread.currentThread().join()
}
