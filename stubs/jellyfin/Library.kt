// Stand-in for a Jellyfin server (tests and the start): the library read from library.json, the
// per-user state kept in memory, the queries over them, and the JSON shapes the Jellyfin SDK reads.
package stubs.jellyfin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

/** A user of the stand-in; [configuration] is the UserConfiguration JSON as last posted. */
class User(val id: UUID, val name: String, val password: String, val hidden: Boolean, val admin: Boolean,
           val hasImage: Boolean, var configuration: JsonObject)

/** What the server keeps per user and item. */
data class UserItemData(
    var playbackPositionTicks: Long = 0,
    var playCount: Int = 0,
    var isFavorite: Boolean = false,
    var played: Boolean = false,
    var lastPlayedDate: Instant? = null,
)

/** One library item (view, movie, box set, series, season, episode or person) as the data file gives it. */
class Item(val id: UUID, val json: JsonObject) {
    val type: String = json.str("Type") ?: "Folder"
    val name: String = json.str("Name") ?: ""
    var parent: Item? = null
    var series: Item? = null
    var season: Item? = null
    val children = mutableListOf<Item>()
    val playable get() = type == "Movie" || type == "Episode" || type == "Video"
    val folder get() = !playable && type != "Person"
    val index: Int? get() = json.int("IndexNumber")
    val runTimeTicks: Long? get() = json["RunTimeTicks"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
    val genres: List<String> get() = json.list("Genres").map { it.jsonPrimitive.content }
    val people: List<JsonObject> get() = json.list("People").map { it.jsonObject }

    /** Jellyfin's SortName: lower case, no leading article; episodes and seasons sort by number. */
    val sortName: String
        get() = when (type) {
            "Episode" -> "%04d%04d %s".format(season?.index ?: 0, index ?: 0, name.lowercase())
            "Season" -> "%04d %s".format(index ?: 0, name.lowercase())
            else -> name.lowercase().removePrefix("the ").removePrefix("a ").removePrefix("an ")
        }

    override fun toString() = "$type $name"
}

private val LANGUAGES = mapOf("eng" to "English", "rus" to "Russian", "fre" to "French", "ger" to "German", "spa" to "Spanish")
private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'").withZone(ZoneOffset.UTC)

/** Keys of the data file that are the stand-in's own, not Jellyfin's. */
private val PRIVATE = setOf("Password", "Segments", "Images", "LinkedChildren", "HasImage", "Configuration")

fun hex(id: UUID): String = id.toString().replace("-", "")
fun uuidOf(s: String): UUID = UUID.fromString(
    if (s.length == 32) "${s.substring(0, 8)}-${s.substring(8, 12)}-${s.substring(12, 16)}-${s.substring(16, 20)}-${s.substring(20)}" else s
)
fun uuidOrNull(s: String?): UUID? = s?.let { runCatching { uuidOf(it) }.getOrNull() }
fun date(t: Instant): String = DATE.format(t)
fun parseDate(s: String?): Instant? = s?.let { runCatching { Instant.parse(it) }.getOrNull() }

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.int(key: String): Int? = str(key)?.toIntOrNull()
fun JsonObject.list(key: String): List<JsonElement> = (this[key] as? JsonArray) ?: emptyList()
fun JsonObject.bool(key: String): Boolean? = str(key)?.toBooleanStrictOrNull()

/** Query parameters of a request, keys lower-cased; lists come as repeated keys or comma-separated. */
class Params(private val map: Map<String, List<String>>) {
    fun str(key: String): String? = map[key.lowercase()]?.firstOrNull()?.takeIf { it.isNotEmpty() }
    fun list(key: String): List<String> =
        map[key.lowercase()].orEmpty().flatMap { it.split(',', '|') }.map { it.trim() }.filter { it.isNotEmpty() }
    fun int(key: String): Int? = str(key)?.toIntOrNull()
    fun bool(key: String): Boolean? = str(key)?.lowercase()?.toBooleanStrictOrNull()
    fun uuid(key: String): UUID? = uuidOrNull(str(key))
    fun has(key: String) = str(key) != null
}

class Library(data: JsonObject) {
    val serverId: String
    val serverName: String
    val version: String
    val users: List<User>
    val views: List<Item>
    val items = LinkedHashMap<UUID, Item>()
    val people: List<Item>
    private val streamSets: Map<String, JsonArray>
    private val userData = HashMap<Pair<UUID, UUID>, UserItemData>()

    init {
        val server = data["Server"]!!.jsonObject
        // Its last 8 digits are this JVM's: stand-ins of other JVMs on this machine answer the same
        // loopback discovery, and the app must not take one for its own server (LAN routing).
        serverId = server.str("Id")!!.dropLast(8) + "%08x".format(ProcessHandle.current().pid())
        serverName = server.str("Name")!!
        version = server.str("Version") ?: "10.11.5"
        users = data.list("Users").map { it.jsonObject }.map { u ->
            User(uuidOf(u.str("Id")!!), u.str("Name")!!, u.str("Password") ?: "", u.bool("IsHidden") ?: false,
                u.bool("IsAdministrator") ?: false, u.bool("HasImage") ?: false,
                JsonObject(DEFAULT_CONFIGURATION + (u["Configuration"]?.jsonObject ?: JsonObject(emptyMap()))))
        }
        streamSets = data["StreamSets"]?.jsonObject.orEmpty().mapValues { it.value.jsonArray }
        views = data.list("Views").map { v ->
            Item(uuidOf(v.jsonObject.str("Id")!!), JsonObject(v.jsonObject + ("Type" to JsonPrimitive("CollectionFolder"))))
        }
        people = data.list("People").map { p -> Item(uuidOf(p.jsonObject.str("Id")!!), JsonObject(p.jsonObject + ("Type" to JsonPrimitive("Person")))) }
        for (item in views + people) items[item.id] = item
        val own = data.list("Items").map { Item(uuidOf(it.jsonObject.str("Id")!!), it.jsonObject) }
        for (item in own) items[item.id] = item
        // parents: an episode's parent is its season, a season's its series; linked children join box sets
        for (item in own) {
            item.season = uuidOrNull(item.json.str("SeasonId"))?.let { items[it] }
            item.series = (uuidOrNull(item.json.str("SeriesId"))?.let { items[it] }) ?: item.season?.series
            if (item.series == null && item.season != null) item.series = items[uuidOf(item.season!!.json.str("SeriesId")!!)]
            item.parent = uuidOrNull(item.json.str("ParentId"))?.let { items[it] } ?: item.season ?: item.series
            item.parent?.children?.add(item)
        }
        for (item in own) item.json.list("LinkedChildren").forEach { id -> items[uuidOf(id.jsonPrimitive.content)]?.let { item.children += it } }
        for ((user, entries) in data["UserData"]?.jsonObject.orEmpty()) {
            for ((item, d) in entries.jsonObject) {
                val o = d.jsonObject
                userData[uuidOf(user) to uuidOf(item)] = UserItemData(
                    o.str("PlaybackPositionTicks")?.toLong() ?: 0, o.int("PlayCount") ?: 0, o.bool("IsFavorite") ?: false,
                    o.bool("Played") ?: false, parseDate(o.str("LastPlayedDate")),
                )
            }
        }
    }

    /** Length of every stream in seconds; null: each item's own RunTimeTicks. */
    var streamSeconds: Long? = null

    fun wav(item: Item): Wav = Wav(streamSeconds ?: ((item.runTimeTicks ?: 0) / 10_000_000).coerceIn(5, 4 * 3600))

    /** The item's file: its audio streams as tones of their own, its embedded text subtitles as tracks. */
    fun mkv(item: Item): Mkv = files.getOrPut(item.id to wav(item).seconds) {
        val streams = streams(item)
        val tracks = streams.filter { it.str("Type") == "Audio" }.mapIndexed { n, s ->
            MkvTrack(true, s.str("Language"), s.str("Title"), s.bool("IsDefault") == true, false, hz = 400 + 200 * n)
        } + streams.filter { it.str("Type") == "Subtitle" && it.bool("IsExternal") != true && it.bool("IsTextSubtitleStream") == true }.map { s ->
            val title = s.str("Title") ?: s.str("Language") ?: "Subtitle ${s.int("Index")}"
            MkvTrack(false, s.str("Language"), s.str("Title"), s.bool("IsDefault") == true, s.bool("IsForced") == true,
                cue = { start -> cueText(item, title, start) })
        }
        Mkv(wav(item).seconds, tracks)
    }
    private val files = java.util.concurrent.ConcurrentHashMap<Pair<UUID, Long>, Mkv>()

    fun user(id: UUID): User? = users.firstOrNull { it.id == id }
    fun userByName(name: String): User? = users.firstOrNull { it.name.equals(name, ignoreCase = true) }
    fun data(user: User, item: Item): UserItemData = userData.getOrPut(user.id to item.id) { UserItemData() }

    fun descendants(item: Item): List<Item> =
        item.children.flatMap { listOf(it) + descendants(it) }.distinct()

    /** Everything under the user's views, views themselves left out. */
    fun all(): List<Item> = views.flatMap { descendants(it) }.distinct()

    fun episodes(series: Item): List<Item> =
        descendants(series).filter { it.type == "Episode" }.sortedBy { it.sortName }

    fun played(user: User, item: Item): Boolean =
        if (item.folder) descendants(item).filter { it.playable }.let { it.isNotEmpty() && it.all { c -> data(user, c).played } }
        else data(user, item).played

    fun lastPlayed(user: User, item: Item): Instant? =
        if (item.folder) descendants(item).mapNotNull { data(user, it).lastPlayedDate }.maxOrNull()
        else data(user, item).lastPlayedDate

    // ---- queries -----------------------------------------------------------------------------

    /** The filters of GET /Items that the app may send, applied to [items]. */
    fun filter(items: List<Item>, user: User, p: Params): List<Item> {
        val include = p.list("includeItemTypes").map { it.lowercase() }
        val exclude = p.list("excludeItemTypes").map { it.lowercase() }
        val filters = p.list("filters").map { it.lowercase() }
        val isPlayed = p.bool("isPlayed") ?: when {
            "isplayed" in filters -> true
            "isunplayed" in filters -> false
            else -> null
        }
        val isFavorite = p.bool("isFavorite") ?: if ("isfavorite" in filters || "isfavoriteorlikes" in filters) true else null
        val term = p.str("searchTerm")?.lowercase()
        val personIds = p.list("personIds").mapNotNull { uuidOrNull(it) }
        val person = p.str("person")
        val personTypes = p.list("personTypes").map { it.lowercase() }
        val genres = p.list("genres").map { it.lowercase() }
        val years = p.list("years").mapNotNull { it.toIntOrNull() }
        val excludeIds = p.list("excludeItemIds").mapNotNull { uuidOrNull(it) }.toSet()
        val mediaTypes = p.list("mediaTypes").map { it.lowercase() }
        return items.filter { item ->
            (include.isEmpty() || item.type.lowercase() in include) &&
                item.type.lowercase() !in exclude &&
                item.id !in excludeIds &&
                (mediaTypes.isEmpty() || (if (item.playable) "video" else "unknown") in mediaTypes) &&
                (isPlayed == null || played(user, item) == isPlayed) &&
                (isFavorite == null || data(user, item).isFavorite == isFavorite) &&
                ("isresumable" !in filters || data(user, item).playbackPositionTicks > 0) &&
                ("isfolder" !in filters || item.folder) &&
                ("isnotfolder" !in filters || !item.folder) &&
                (term == null || item.name.lowercase().contains(term) || item.json.str("OriginalTitle")?.lowercase()?.contains(term) == true) &&
                (personIds.isEmpty() || item.people.any { uuidOrNull(it.str("Id")) in personIds && (personTypes.isEmpty() || it.str("Type")?.lowercase() in personTypes) }) &&
                (person == null || item.people.any { this.items[uuidOrNull(it.str("Id"))]?.name.equals(person, ignoreCase = true) }) &&
                (genres.isEmpty() || item.genres.any { it.lowercase() in genres }) &&
                (years.isEmpty() || item.json.int("ProductionYear") in years) &&
                (p.int("parentIndexNumber") == null || item.season?.index == p.int("parentIndexNumber")) &&
                (p.int("indexNumber") == null || item.index == p.int("indexNumber")) &&
                (p.str("nameStartsWith") == null || item.sortName.startsWith(p.str("nameStartsWith")!!.lowercase())) &&
                (p.str("nameLessThan") == null || item.sortName < p.str("nameLessThan")!!.lowercase())
        }
    }

    /** SortBy/SortOrder as Jellyfin reads them; SortName breaks ties. */
    fun sort(items: List<Item>, user: User, p: Params, default: String = "SortName"): List<Item> {
        val by = p.list("sortBy").ifEmpty { listOf(default) }
        val orders = p.list("sortOrder")
        var cmp: Comparator<Item> = Comparator { _, _ -> 0 }
        by.forEachIndexed { i, key ->
            val descending = (orders.getOrNull(i) ?: orders.lastOrNull())?.equals("Descending", ignoreCase = true) == true
            // The "random" key here gives one fixed order, by the hash of each item's id, so every
            // request returns the same sequence. Jellyfin's Random sort shuffles again for each
            // query.
            val c: Comparator<Item> = when (key.lowercase()) {
                "datecreated" -> compareBy { parseDate(it.json.str("DateCreated")) }
                "premieredate" -> compareBy { parseDate(it.json.str("PremiereDate")) }
                "productionyear" -> compareBy { it.json.int("ProductionYear") }
                "communityrating" -> compareBy { it.json.str("CommunityRating")?.toDoubleOrNull() }
                "criticrating" -> compareBy { it.json.str("CriticRating")?.toDoubleOrNull() }
                "officialrating" -> compareBy { it.json.str("OfficialRating") }
                "runtime" -> compareBy { it.runTimeTicks }
                "dateplayed", "datelastcontentadded" -> compareBy { lastPlayed(user, it) }
                "playcount" -> compareBy { data(user, it).playCount }
                "isfavoriteorliked" -> compareBy { data(user, it).isFavorite }
                "isplayed" -> compareBy { played(user, it) }
                "isunplayed" -> compareBy { !played(user, it) }
                "indexnumber" -> compareBy { it.index }
                "parentindexnumber" -> compareBy { it.season?.index }
                "airedepisodeorder" -> compareBy { it.sortName }
                "seriessortname" -> compareBy { it.series?.sortName }
                "random" -> compareBy { it.id.hashCode() }
                else -> compareBy { it.sortName }
            }
            cmp = cmp.then(if (descending) c.reversed() else c)
        }
        return items.sortedWith(cmp.thenBy { it.sortName }.thenBy { it.id })
    }

    /** StartIndex/Limit, and the QueryResult shape around the page. */
    fun page(items: List<Item>, user: User, p: Params): JsonObject {
        val start = (p.int("startIndex") ?: 0).coerceAtLeast(0)
        val limit = p.int("limit")
        val page = items.drop(start).let { if (limit != null) it.take(limit.coerceAtLeast(0)) else it }
        return result(page.map { dto(it, user) }, items.size, start)
    }

    fun result(items: List<JsonElement>, total: Int = items.size, start: Int = 0) = buildJsonObject {
        put("Items", JsonArray(items))
        put("TotalRecordCount", total)
        put("StartIndex", start)
    }

    /** GET /Items: by ids, by parent (recursive or not), persons by type, or the user's views. */
    fun queryItems(user: User, p: Params): JsonObject {
        val ids = p.list("ids").mapNotNull { uuidOrNull(it) }
        val parent = p.uuid("parentId")?.let { items[it] }
        val recursive = p.bool("recursive") ?: false
        val includePeople = p.list("includeItemTypes").any { it.equals("Person", ignoreCase = true) }
        val candidates = when {
            ids.isNotEmpty() -> ids.mapNotNull { items[it] }
            includePeople && parent == null -> people + all()
            parent != null -> if (recursive) descendants(parent) else parent.children.distinct()
            recursive -> all()
            else -> views
        }
        val default = if (ids.isNotEmpty()) "None" else "SortName"
        val sorted = if (ids.isNotEmpty() && !p.has("sortBy")) filter(candidates, user, p) else sort(filter(candidates, user, p), user, p, default)
        return page(sorted, user, p)
    }

    /** GET /Items/Latest: newest playable items; with GroupItems several new episodes show as their series. */
    fun latest(user: User, p: Params): JsonArray {
        val parent = p.uuid("parentId")?.let { items[it] }
        val pool = (parent?.let { descendants(it) } ?: all()).filter { it.playable }
        val hidePlayed = user.configuration.bool("HidePlayedInLatest") ?: true
        val types = Params(mapOf("includeitemtypes" to p.list("includeItemTypes"), "isplayed" to listOfNotNull(
            p.str("isPlayed") ?: if (hidePlayed) "false" else null)))
        val newest = filter(pool, user, types).sortedByDescending { parseDate(it.json.str("DateCreated")) }
        val grouped = if (p.bool("groupItems") != false) {
            newest.groupBy { it.series ?: it }.map { (series, group) -> if (group.size > 1) series else group.first() }.distinct()
        } else newest
        return JsonArray(grouped.take(p.int("limit") ?: 20).map { dto(it, user) })
    }

    /** GET /UserItems/Resume: started, unfinished videos, last played first. */
    fun resume(user: User, p: Params): JsonObject {
        val parent = p.uuid("parentId")?.let { items[it] }
        val pool = (parent?.let { descendants(it) } ?: all()).filter { it.playable }
            .filter { data(user, it).playbackPositionTicks > 0 && !data(user, it).played }
        val term = p.str("searchTerm")?.lowercase()
        val found = filter(pool, user, p).filter { term == null || it.name.lowercase().contains(term) }
        return page(found.sortedByDescending { data(user, it).lastPlayedDate }, user, p)
    }

    /** GET /Shows/NextUp: for each series begun, the first unplayed episode after the last played one. */
    fun nextUp(user: User, p: Params): JsonObject {
        val parent = p.uuid("parentId")?.let { items[it] }
        val seriesId = p.uuid("seriesId")
        val series = (parent?.let { descendants(it) } ?: all()).filter { it.type == "Series" && (seriesId == null || it.id == seriesId) }
        val next = series.mapNotNull { s ->
            val eps = episodes(s)
            val last = eps.indexOfLast { data(user, it).played }
            if (last < 0) return@mapNotNull null
            eps.drop(last + 1).firstOrNull { !data(user, it).played }?.let { it to lastPlayed(user, s) }
        }.sortedByDescending { it.second }.map { it.first }
        return page(next, user, p)
    }

    fun seasons(user: User, series: Item, p: Params): JsonObject =
        page(sort(filter(series.children.filter { it.type == "Season" }, user, p), user, p), user, p)

    fun episodes(user: User, series: Item, p: Params): JsonObject {
        var eps = episodes(series)
        p.int("season")?.let { n -> eps = eps.filter { it.season?.index == n } }
        p.uuid("seasonId")?.let { id -> eps = eps.filter { it.season?.id == id } }
        p.uuid("startItemId")?.let { id -> eps.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { eps = eps.drop(it) } }
        if (p.has("sortBy")) eps = sort(eps, user, p)
        return page(filter(eps, user, Params(mapOf("isplayed" to listOfNotNull(p.str("isPlayed"))))), user, p)
    }

    /** GET /Persons: people by name, favourite flag, role type or the item they appear in. */
    fun persons(user: User, p: Params): JsonObject {
        val appearsIn = p.uuid("appearsInItemId")?.let { items[it] }
        val types = p.list("personTypes").map { it.lowercase() }
        val excluded = p.list("excludePersonTypes").map { it.lowercase() }
        fun roles(person: Item) = all().flatMap { it.people }.filter { uuidOrNull(it.str("Id")) == person.id }.mapNotNull { it.str("Type")?.lowercase() }
        val found = filter(people, user, Params(mapOf(
            "searchterm" to listOfNotNull(p.str("searchTerm")), "isfavorite" to listOfNotNull(p.str("isFavorite")), "filters" to p.list("filters"),
        ))).filter { person ->
            (appearsIn == null || appearsIn.people.any { uuidOrNull(it.str("Id")) == person.id }) &&
                (types.isEmpty() || roles(person).any { it in types }) &&
                (excluded.isEmpty() || roles(person).none { it in excluded })
        }
        return page(sort(found, user, p), user, p)
    }

    /** GET /Items/{id}/Similar: same kind, sharing a genre, most shared genres first. */
    fun similar(user: User, item: Item, p: Params): JsonObject {
        val found = all().filter { it.type == item.type && it.id != item.id && it.genres.any { g -> g in item.genres } }
            .sortedWith(compareByDescending<Item> { it.genres.count { g -> g in item.genres } }.thenBy { it.sortName })
        return page(filter(found, user, p).take(p.int("limit") ?: 12), user, Params(emptyMap()))
    }

    fun segments(item: Item, p: Params): JsonObject {
        val types = p.list("includeSegmentTypes").map { it.lowercase() }
        val segments = item.json.list("Segments").map { it.jsonObject }.mapIndexed { i, s ->
            buildJsonObject {
                put("Id", hex(UUID.nameUUIDFromBytes("${item.id}/segment/$i".toByteArray())))
                put("ItemId", hex(item.id))
                put("Type", s.str("Type") ?: "Unknown")
                put("StartTicks", s.str("StartTicks")!!.toLong())
                put("EndTicks", s.str("EndTicks")!!.toLong())
            }
        }.filter { types.isEmpty() || it.str("Type")!!.lowercase() in types }
        return result(segments)
    }

    // ---- state -------------------------------------------------------------------------------

    fun setFavorite(user: User, item: Item, favorite: Boolean) {
        data(user, item).isFavorite = favorite
    }

    /** Marking a series or season marks its episodes, as Jellyfin does. */
    fun setPlayed(user: User, item: Item, played: Boolean, at: Instant = Instant.now()) {
        // Marking an item unplayed here only clears Played and the resume position. PlayCount and
        // LastPlayedDate are left as they were. Jellyfin's mark-unplayed also sets PlayCount back
        // to 0 and clears LastPlayedDate.
        for (target in if (item.folder) descendants(item).filter { it.playable } else listOf(item)) {
            val d = data(user, target)
            if (played) {
                if (!d.played) d.playCount++
                d.lastPlayedDate = at
            }
            d.played = played
            d.playbackPositionTicks = 0
        }
    }

    /** A stop report: under 5 % keeps no position, from 90 % on the item counts as played. */
    fun stopped(user: User, item: Item, positionTicks: Long?, at: Instant = Instant.now()) {
        val d = data(user, item)
        d.lastPlayedDate = at
        // A stop report without a position returns here after setting only LastPlayedDate, so
        // Played, PlayCount and the resume position stay as they were. Jellyfin treats a stop with
        // no position as played to completion: it raises PlayCount, sets Played and clears the
        // position.
        val pos = positionTicks ?: return
        val runtime = item.runTimeTicks ?: 0
        val pct = if (runtime > 0) pos * 100.0 / runtime else 0.0
        when {
            pct >= 90 -> { d.played = true; d.playCount++; d.playbackPositionTicks = 0 }
            pct < 5 -> d.playbackPositionTicks = 0
            else -> d.playbackPositionTicks = pos
        }
    }

    // ---- JSON shapes -------------------------------------------------------------------------

    fun imageTag(item: Item, type: String) = hex(UUID.nameUUIDFromBytes("${item.id}/$type".toByteArray()))

    /** Image types an item has: its own "Images" list, else by kind. */
    fun images(item: Item): List<String> = item.json["Images"]?.jsonArray?.map { it.jsonPrimitive.content } ?: when (item.type) {
        "Movie", "Series" -> listOf("Primary", "Backdrop", "Logo", "Thumb")
        "BoxSet" -> listOf("Primary", "Backdrop")
        "Person", "Season", "Episode", "CollectionFolder" -> listOf("Primary")
        else -> emptyList()
    }

    fun userDataJson(user: User, item: Item) = buildJsonObject {
        val d = data(user, item)
        put("PlaybackPositionTicks", d.playbackPositionTicks)
        put("PlayCount", d.playCount)
        put("IsFavorite", d.isFavorite)
        put("Played", played(user, item))
        put("Key", hex(item.id))
        put("ItemId", hex(item.id))
        lastPlayed(user, item)?.let { put("LastPlayedDate", date(it)) }
        val runtime = item.runTimeTicks
        if (runtime != null && runtime > 0 && d.playbackPositionTicks > 0) put("PlayedPercentage", d.playbackPositionTicks * 100.0 / runtime)
        if (item.folder) put("UnplayedItemCount", descendants(item).count { it.playable && !data(user, it).played })
    }

    fun userDto(user: User) = buildJsonObject {
        put("Name", user.name)
        put("ServerId", serverId)
        put("Id", hex(user.id))
        if (user.hasImage) put("PrimaryImageTag", hex(UUID.nameUUIDFromBytes("${user.id}/Primary".toByteArray())))
        put("HasPassword", user.password.isNotEmpty())
        put("HasConfiguredPassword", user.password.isNotEmpty())
        put("HasConfiguredEasyPassword", false)
        put("EnableAutoLogin", false)
        put("Configuration", user.configuration)
        put("Policy", buildJsonObject {
            put("IsAdministrator", user.admin); put("IsHidden", user.hidden); put("IsDisabled", false)
            for (k in POLICY_TRUE) put(k, true)
            for (k in POLICY_FALSE) put(k, false)
            put("InvalidLoginAttemptCount", 0); put("LoginAttemptsBeforeLockout", -1); put("MaxActiveSessions", 0)
            put("RemoteClientBitrateLimit", 0)
            put("AuthenticationProviderId", "Jellyfin.Server.Implementations.Users.DefaultAuthenticationProvider")
            put("PasswordResetProviderId", "Jellyfin.Server.Implementations.Users.DefaultPasswordResetProvider")
            put("SyncPlayAccess", "CreateAndJoinGroups")
        })
    }

    /** A BaseItemDto with every field the stand-in knows (Fields= is not needed). */
    fun dto(item: Item, user: User): JsonObject = buildJsonObject {
        for ((k, v) in item.json) if (k !in PRIVATE && k != "MediaStreams" && k != "People" && k != "Chapters" && k != "Studios") put(k, v)
        put("ServerId", serverId)
        put("Id", hex(item.id))
        put("SortName", item.sortName)
        put("IsFolder", item.folder)
        put("MediaType", if (item.playable) "Video" else "Unknown")
        put("LocationType", "FileSystem")
        put("CanDelete", false)
        put("CanDownload", item.playable)
        item.parent?.let { put("ParentId", hex(it.id)) }
        val tags = images(item).filter { it != "Backdrop" }
        put("ImageTags", buildJsonObject { for (t in tags) put(t, imageTag(item, t)) })
        put("BackdropImageTags", buildJsonArray { if ("Backdrop" in images(item)) add(JsonPrimitive(imageTag(item, "Backdrop"))) })
        // Every image of every item gets the same fixed BLURHASH under its tag. Jellyfin computes
        // a blurhash from each image itself.
        put("ImageBlurHashes", buildJsonObject {
            for (t in images(item)) put(t, buildJsonObject { put(imageTag(item, t), BLURHASH) })
        })
        item.series?.let { s ->
            put("SeriesId", hex(s.id)); put("SeriesName", s.name)
            if ("Primary" in images(s)) put("SeriesPrimaryImageTag", imageTag(s, "Primary"))
            if ("Thumb" in images(s)) put("SeriesThumbImageTag", imageTag(s, "Thumb"))
            if ("Backdrop" in images(s)) { put("ParentBackdropItemId", hex(s.id)); put("ParentBackdropImageTags", buildJsonArray { add(JsonPrimitive(imageTag(s, "Backdrop"))) }) }
            if ("Logo" in images(s)) { put("ParentLogoItemId", hex(s.id)); put("ParentLogoImageTag", imageTag(s, "Logo")) }
            if ("Thumb" in images(s)) { put("ParentThumbItemId", hex(s.id)); put("ParentThumbImageTag", imageTag(s, "Thumb")) }
        }
        if (item.type == "Season") item.series?.let { s ->
            put("ParentPrimaryImageItemId", hex(s.id)); put("ParentPrimaryImageTag", imageTag(s, "Primary"))
        }
        item.season?.let { put("SeasonId", hex(it.id)); put("SeasonName", it.name); put("ParentIndexNumber", it.index) }
        if (item.type == "Person" && "Primary" in images(item)) put("PrimaryImageTag", imageTag(item, "Primary"))
        if (item.folder) {
            put("ChildCount", item.children.distinct().size)
            put("RecursiveItemCount", descendants(item).count { it.playable })
        }
        put("Studios", buildJsonArray {
            item.json.list("Studios").forEach { s ->
                val name = s.jsonObject.str("Name")!!
                add(buildJsonObject { put("Name", name); put("Id", hex(UUID.nameUUIDFromBytes("studio/$name".toByteArray()))) })
            }
        })
        put("People", buildJsonArray {
            item.people.forEach { p ->
                val person = items[uuidOf(p.str("Id")!!)]!!
                add(buildJsonObject {
                    put("Name", person.name); put("Id", hex(person.id))
                    p.str("Role")?.let { put("Role", it) }
                    put("Type", p.str("Type") ?: "Actor")
                    if ("Primary" in images(person)) {
                        put("PrimaryImageTag", imageTag(person, "Primary"))
                        put("ImageBlurHashes", buildJsonObject { put("Primary", buildJsonObject { put(imageTag(person, "Primary"), BLURHASH) }) })
                    }
                })
            }
        })
        put("Chapters", buildJsonArray {
            item.json.list("Chapters").forEach { c ->
                add(JsonObject(c.jsonObject + ("ImageDateModified" to JsonPrimitive("0001-01-01T00:00:00.0000000Z"))))
            }
        })
        put("UserData", userDataJson(user, item))
        if (item.playable) {
            val ms = mediaSource(item, user)
            put("MediaSources", buildJsonArray { add(ms) })
            put("MediaStreams", ms["MediaStreams"]!!)
            put("Container", "mkv")
            put("Path", ms["Path"]!!)
            put("VideoType", "VideoFile")
            put("HasSubtitles", ms["MediaStreams"]!!.jsonArray.any { it.jsonObject.str("Type") == "Subtitle" })
            ms["MediaStreams"]!!.jsonArray.firstOrNull { it.jsonObject.str("Type") == "Video" }?.jsonObject?.let {
                it["Width"]?.let { w -> put("Width", w) }; it["Height"]?.let { h -> put("Height", h) }
            }
        }
    }

    /** The streams of an item, as MediaStream objects with indexes and display titles. */
    fun streams(item: Item): List<JsonObject> {
        val raw = item.json["MediaStreams"]
        val list = if (raw is JsonPrimitive) streamSets[raw.content] ?: JsonArray(emptyList()) else raw as? JsonArray ?: JsonArray(emptyList())
        return list.mapIndexed { index, s ->
            val o = s.jsonObject
            val type = o.str("Type")!!
            val lang = o.str("Language")
            val codec = o.str("Codec") ?: ""
            val default = o.bool("IsDefault") ?: false
            val forced = o.bool("IsForced") ?: false
            val external = o.bool("IsExternal") ?: false
            val text = type == "Subtitle" && codec in setOf("subrip", "srt", "ass", "ssa", "webvtt", "vtt")
            val channels = o.int("Channels")
            val layout = when (channels) { 1 -> "mono"; 2 -> "stereo"; 6 -> "5.1"; 8 -> "7.1"; null -> null; else -> "$channels ch" }
            val title = when (type) {
                "Video" -> listOfNotNull(o.int("Height")?.let { "${it}p" }, codec.uppercase(), o.str("VideoRangeType")).joinToString(" ")
                else -> listOfNotNull(o.str("Title") ?: lang?.let { LANGUAGES[it] ?: it }, if (forced) "Forced" else null,
                    codec.uppercase(), if (type == "Audio") layout?.replaceFirstChar { it.uppercase() } else null,
                    if (default) "Default" else null, if (external) "External" else null).joinToString(" - ")
            }
            JsonObject(o + buildJsonObject {
                put("Index", index)
                put("DisplayTitle", title)
                put("IsDefault", default); put("IsForced", forced); put("IsExternal", external)
                put("IsInterlaced", false); put("IsHearingImpaired", o.bool("IsHearingImpaired") ?: false)
                put("IsTextSubtitleStream", text)
                put("SupportsExternalStream", text)
                if (layout != null && type == "Audio") put("ChannelLayout", layout)
                if (type == "Video") { put("VideoRange", "SDR"); put("IsAnamorphic", false) }
                if (type == "Audio" && lang != null) put("LocalizedDefault", "Default")
            })
        }
    }

    /**
     * The item's one media source: a WAV the stand-in makes (see Media.kt). Default audio and
     * subtitle follow the user's language preferences and SubtitleMode, as Jellyfin picks them.
     */
    fun mediaSource(item: Item, user: User, playSession: PlaybackOptions? = null): JsonObject {
        val streams = streams(item)
        val file = mkv(item)
        val msId = hex(item.id)
        val cfg = user.configuration
        val audio = streams.filter { it.str("Type") == "Audio" }
        val subs = streams.filter { it.str("Type") == "Subtitle" }
        val audioPref = cfg.str("AudioLanguagePreference")?.takeIf { it.isNotBlank() && cfg.bool("PlayDefaultAudioTrack") != true }
        val defaultAudio = (audioPref?.let { pref -> audio.firstOrNull { it.str("Language") == pref } }
            ?: audio.firstOrNull { it.bool("IsDefault") == true } ?: audio.firstOrNull())
        val subPref = cfg.str("SubtitleLanguagePreference")?.takeIf { it.isNotBlank() }
        val byPref = subs.filter { subPref == null || it.str("Language") == subPref }
        val defaultSub = when (cfg.str("SubtitleMode") ?: "Default") {
            "None" -> null
            "Always" -> byPref.firstOrNull { it.bool("IsForced") != true } ?: byPref.firstOrNull()
            "OnlyForced" -> byPref.firstOrNull { it.bool("IsForced") == true }
            "Smart" -> if (subPref != null && defaultAudio?.str("Language") != subPref) byPref.firstOrNull() else null
            else -> subs.firstOrNull { it.bool("IsDefault") == true } ?: byPref.firstOrNull { it.bool("IsForced") == true }
        }
        val audioIndex = playSession?.audioStreamIndex ?: defaultAudio?.int("Index")
        val subIndex = playSession?.subtitleStreamIndex ?: defaultSub?.int("Index") ?: -1
        val direct = playSession?.directPlay ?: true
        val token = playSession?.token
        val folder = if (item.type == "Episode") "shows/${item.series?.name}/${item.season?.name}" else "movies/${item.name} (${item.json.int("ProductionYear")})"
        return buildJsonObject {
            put("Protocol", "File")
            put("Id", msId)
            put("Path", "/media/$folder/${item.name}.mkv")
            put("Type", "Default")
            put("Container", "mkv")
            put("Size", file.size)
            put("Name", item.name)
            put("IsRemote", false)
            put("ETag", hex(UUID.nameUUIDFromBytes("${item.id}/etag".toByteArray())))
            put("RunTimeTicks", item.runTimeTicks)
            put("ReadAtNativeFramerate", false); put("IgnoreDts", false); put("IgnoreIndex", false); put("GenPtsInput", false)
            put("SupportsTranscoding", true)
            put("SupportsDirectStream", direct)
            put("SupportsDirectPlay", direct)
            put("IsInfiniteStream", false); put("RequiresOpening", false); put("RequiresClosing", false); put("RequiresLooping", false)
            put("SupportsProbing", true)
            put("VideoType", "VideoFile")
            put("MediaStreams", buildJsonArray {
                for (s in streams) add(if (playSession != null && s.str("Type") == "Subtitle") subtitleDelivery(item, msId, s, token) else s)
            })
            put("MediaAttachments", JsonArray(emptyList()))
            put("Formats", JsonArray(emptyList()))
            put("Bitrate", file.bitrate)
            put("RequiredHttpHeaders", JsonObject(emptyMap()))
            put("TranscodingSubProtocol", "http")
            put("HasSegments", item.json.list("Segments").isNotEmpty())
            put("DefaultAudioStreamIndex", audioIndex)
            put("DefaultSubtitleStreamIndex", subIndex)
            if (!direct) {
                // This transcoding URL leads back to the same generated WAV stream with a wav
                // container. For a video, Jellyfin's TranscodingUrl leads to a video transcode,
                // such as an HLS playlist or a progressive video stream.
                put("TranscodingUrl", "/Videos/$msId/stream.wav?static=false&MediaSourceId=$msId" +
                    "&PlaySessionId=${playSession?.playSessionId}&DeviceId=${playSession?.deviceId ?: ""}" +
                    "&AudioStreamIndex=${audioIndex ?: ""}&TranscodeReasons=ContainerNotSupported" + (token?.let { "&ApiKey=$it" } ?: ""))
                put("TranscodingContainer", "wav")
            }
        }
    }

    /** Text subtitles go out as files (External), the others as part of the stream (Embed). */
    private fun subtitleDelivery(item: Item, msId: String, s: JsonObject, token: String?): JsonObject {
        val external = s.bool("IsExternal") == true
        return JsonObject(s + buildJsonObject {
            put("DeliveryMethod", if (external) "External" else "Embed")
            if (external) put("DeliveryUrl", "/Videos/${hex(item.id)}/$msId/Subtitles/${s.int("Index")}/0/Stream.srt" + (token?.let { "?ApiKey=$it" } ?: ""))
        })
    }

    companion object {
        fun load(resource: String): Library {
            val text = Library::class.java.classLoader.getResourceAsStream(resource)?.use { it.readBytes().decodeToString() }
                ?: java.io.File(resource).takeIf { it.isFile }?.readText()
                ?: error("Jellyfin stand-in: no data file $resource on the class path")
            return Library(Json.parseToJsonElement(text).jsonObject)
        }

        const val BLURHASH = "LEHV6nWB2yk8pyo0adR*.7kCMdnj"

        val DEFAULT_CONFIGURATION: Map<String, JsonElement> = buildJsonObject {
            put("AudioLanguagePreference", ""); put("PlayDefaultAudioTrack", true); put("SubtitleLanguagePreference", "")
            put("DisplayMissingEpisodes", false); put("GroupedFolders", JsonArray(emptyList())); put("SubtitleMode", "Default")
            put("DisplayCollectionsView", false); put("EnableLocalPassword", false); put("OrderedViews", JsonArray(emptyList()))
            put("LatestItemsExcludes", JsonArray(emptyList())); put("MyMediaExcludes", JsonArray(emptyList()))
            put("HidePlayedInLatest", true); put("RememberAudioSelections", true); put("RememberSubtitleSelections", true)
            put("EnableNextEpisodeAutoPlay", true); put("CastReceiverId", JsonNull)
        }

        private val POLICY_TRUE = listOf("EnableUserPreferenceAccess", "EnableRemoteAccess", "EnableMediaPlayback",
            "EnableAudioPlaybackTranscoding", "EnableVideoPlaybackTranscoding", "EnablePlaybackRemuxing",
            "EnableContentDownloading", "EnableAllDevices", "EnableAllChannels", "EnableAllFolders", "EnablePublicSharing",
            "EnableSharedDeviceControl", "EnableRemoteControlOfOtherUsers", "EnableSyncTranscoding", "EnableMediaConversion")
        private val POLICY_FALSE = listOf("EnableLiveTvManagement", "EnableLiveTvAccess", "ForceRemoteSourceTranscoding",
            "EnableContentDeletion")
    }
}

/** What a PlaybackInfo request asked for, carried into the media source it answers with. */
class PlaybackOptions(
    val playSessionId: String,
    val token: String?,
    val deviceId: String?,
    val audioStreamIndex: Int?,
    val subtitleStreamIndex: Int?,
    val directPlay: Boolean,
)
