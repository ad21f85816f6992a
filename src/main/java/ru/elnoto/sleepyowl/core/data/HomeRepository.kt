package ru.elnoto.sleepyowl.core.data

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.contextual
import org.jellyfin.sdk.model.serializer.UUIDSerializer
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import ru.elnoto.sleepyowl.core.common.AppDirs
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.data.model.ItemQuery
import ru.elnoto.sleepyowl.core.data.model.LibraryView
import ru.elnoto.sleepyowl.core.data.model.itemKinds
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession

/**
 * The home screen content per account: kept in memory, saved as a snapshot on disk and refetched
 * from the server.
 */
class HomeRepository(
    dirs: AppDirs,
    private val session: JellyfinSession,
    private val cache: SessionCache,
    private val library: LibraryRepository,
    private val watch: WatchRepository,
) {

    /** Content last fetched for an account and when it was fetched. */
    private class Remembered(val content: HomeContent, val fetchedAt: Long)

    private val remembered = ConcurrentHashMap<String, Remembered>()

    private val dir = File(dirs.files, "home")

    // Item ids are UUIDs marked @Contextual in the models, so their serializer is registered here.
    private val json = Json {
        ignoreUnknownKeys = true
        serializersModule = SerializersModule { contextual(UUIDSerializer()) }
    }

    init {
        // SupervisorJob keeps one collector failing from cancelling the other.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch {
            cache.invalidations.collect {
                // Invalidation keeps the content but sets fetchedAt to 0, so entries look as old
                // as possible while staying available to show.
                remembered.replaceAll { _, entry -> Remembered(entry.content, 0L) }
            }
        }
        scope.launch {
            // Accounts seen on the previous emission, so removed ones can be forgotten.
            var known: Set<String> = emptySet()
            session.accounts.collect { accounts ->
                val ids = accounts.mapTo(HashSet()) { it.id }
                (known - ids).forEach { remembered.remove(it) }
                known = ids
            }
        }
    }

    fun home(account: String): Flow<HomeContent> =
        flow {
            // Memory is tried before the disk snapshot, and whichever is found is emitted before
            // any network work.
            var shown: HomeContent? = remembered[account]?.content ?: readSnapshot(account)
            shown?.let { emit(it) }
            // onStart adds one Unit up front, so a refresh runs as soon as the flow is collected
            // and again on every invalidation.
            cache.invalidations.onStart { emit(Unit) }.collect {
                shown = refresh(this@flow, account, shown)
            }
        }

    /** The current account's home: memory or the disk snapshot, then each refresh. */
    fun load(): Flow<HomeSnapshot> = home(session.requireSession().accountId)

    private suspend fun readSnapshot(account: String): HomeContent? =
        withContext(Dispatchers.IO) {
            val file = File(dir, "${fileName(account)}.json")
            if (!file.exists()) return@withContext null
            val start = SystemClock.elapsedRealtime()
            runCatching { json.decodeFromString(HomeContent.serializer(), file.readText()) }
                .onSuccess {
                    Log.i(
                        "Home snapshot read in %d ms (%d KB)",
                        SystemClock.elapsedRealtime() - start,
                        file.length() / 1024,
                    )
                }
                .onFailure { failure -> Log.w(failure, "Home snapshot unreadable") }
                .getOrNull()
        }

    suspend fun fetch(collector: FlowCollector<HomeContent>, account: String, shown: HomeContent?): HomeContent {
        val start = SystemClock.elapsedRealtime()
        // Totals are keyed by library id. A library that is new since the last fetch, or having
        // nothing shown, gives a null total.
        val totals = shown?.libraries.orEmpty().associate { it.library.id to it.total }

        // The rows are fetched together; library rows start with the totals already shown.
        val fresh =
            coroutineScope {
                val continueWatching = async { watch.continueWatching() }
                val latest = async { library.latest() }
                // The views are needed before library rows can start, while continue watching and
                // latest already run.
                val sections = library.views()
                val libraries = sections.map { view -> async { loadLibrary(view, totals) } }
                HomeContent(continueWatching.await(), latest.await(), libraries.awaitAll())
            }
        Log.i("Home fetched in %d ms", SystemClock.elapsedRealtime() - start)
        // Emitted before the counts so rows appear without waiting for them.
        collector.emit(fresh)
        remember(account, fresh)

        // Second pass: the library counts, emitted only when they change what is shown.
        val counted =
            try {
                coroutineScope {
                    fresh.libraries.map { row -> async { row.copy(total = library.count(ItemQuery(row.library.id, row.library.itemKinds))) } }.awaitAll()
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // The rows are already shown and remembered, so they stay without new counts.
                Log.w(failure, "Library counts failed, keeping the fetched rows")
                return fresh
            }
        val content = HomeContent(fresh.continueWatching, fresh.latest, counted)
        // If every count matches the totals carried over, nothing is emitted or saved again.
        if (content == fresh) return fresh
        collector.emit(content)
        remember(account, content)
        return content
    }

    /** Fetches again; on failure keeps [shown] if there is something shown. */
    suspend fun refresh(collector: FlowCollector<HomeContent>, account: String, shown: HomeContent?): HomeContent =
        try {
            fetch(collector, account, shown)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // With nothing shown there is no fallback, so the failure reaches the collector of
            // home.
            if (shown == null) throw failure
            Log.w(failure, "Home refresh failed, keeping what is shown")
            shown
        }

    suspend fun remember(account: String, content: HomeContent) {
        // Memory is updated first, so a failed disk write still leaves the fresh content
        // remembered.
        remembered[account] = Remembered(content, SystemClock.elapsedRealtime())
        withContext(Dispatchers.IO) {
            runCatching {
                    dir.mkdirs()
                    // Written to a temporary file first so a half-written snapshot is never read.
                    val file = File(dir, "${fileName(account)}.tmp")
                    file.writeText(json.encodeToString(HomeContent.serializer(), content))
                    file.renameTo(File(dir, "${fileName(account)}.json"))
                }
                .onFailure { failure -> Log.w(failure, "Home snapshot not saved") }
        }
    }

    private suspend fun loadLibrary(view: LibraryView, totals: Map<UUID, Int?>): LibraryRow =
        LibraryRow(view, library.latest(view.id), totals[view.id])

    companion object {
        /** Makes an account key safe to use in a file name. */
        fun fileName(account: String): String = account.replace(Regex("""[^A-Za-z0-9-]"""), "_")
    }
}
