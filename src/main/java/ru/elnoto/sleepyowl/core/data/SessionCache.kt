package ru.elnoto.sleepyowl.core.data

import android.os.SystemClock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession

/**
 * Session-scoped response cache: keys include the account id, so nothing can leak across
 * profiles, and logout/login resets everything. Completed entries expire after their
 * per-call [Kind] TTL; in-flight entries never expire, letting concurrent requests for the
 * same key share one fetch. Failed attempts are evicted. A waiter whose shared fetch gets
 * cancelled retries instead of failing, unless the waiter itself was cancelled.
 */
class SessionCache(private val session: JellyfinSession) {

    /**
     * 10 * 60_000 = 600_000 ms; 30 * 60_000 = 1_800_000 ms.
     */
    enum class Kind(val ttlMs: Long) {
        /** Watch state - short-lived. */
        UserData(ttlMs = 10 * 60_000),

        /** Stable metadata. */
        Stable(ttlMs = 30 * 60_000),
    }

    private class Entry(
        val kind: Kind,
        val createdAt: Long,
        val value: CompletableDeferred<Any?>,
    )

    private val entries = ConcurrentHashMap<String, Entry>()

    // One buffered slot lets tryEmit hand a signal to a busy collector; further emits while
    // it is still pending are dropped.
    private val _invalidations = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * Emits one [Unit] after cached watch state was dropped because of a user-data change,
     * so view models can silently refresh a page that is already on screen. The emit comes
     * after the entries are gone, so a collector that re-reads always sees fresh values.
     */
    val invalidations: SharedFlow<Unit> = _invalidations.asSharedFlow()

    init {
        // Drop user data on user-data change pushes, and clear entirely when the session
        // identity changes (switch/logout). drop(1) skips the session value present at start.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch {
            session.userDataChanges.collect {
                drop(Kind.UserData)
                _invalidations.tryEmit(Unit) // after the clear: observers re-read fresh data
            }
        }
        scope.launch {
            session.session.distinctUntilChangedBy { it?.accountId }.drop(1).collect { entries.clear() }
        }
    }

    /**
     * Returns the cached value for [key], or computes it once with [fetch] and caches the
     * result for [kind]'s TTL. Concurrent or subsequent callers with the same key share the
     * computation. Exceptions propagate to every suspended waiter and the entry is evicted.
     */
    suspend fun <T : Any> get(
        key: String,
        kind: Kind,
        fetch: suspend () -> T,
    ): T {
        // The key is fixed before the loop, so an account switch mid-call still finishes under the
        // old prefix. With no session, the prefix is the text "null".
        val fullKey = "${session.session.value?.accountId}:$key"
        while (true) {
            val now = SystemClock.elapsedRealtime()
            val created = Entry(kind, now, CompletableDeferred())
            // compute runs atomically per key, so exactly one caller installs its own `created`
            // entry and becomes the fetcher. Everyone else receives the live entry, and an expired
            // completed entry is replaced.
            val entry = entries.compute(fullKey) { _, existing ->
                if (existing != null && !existing.isExpired(now)) existing else created
            }!!
            // Identity check: a fresh Entry is never equal to an existing one, so only the caller
            // whose entry was stored runs fetch.
            if (entry !== created) {
                try {
                    @Suppress("UNCHECKED_CAST")
                    return entry.value.await() as T
                } catch (e: CancellationException) {
                    // The shared fetch was cancelled: retry unless this caller is cancelled too.
                    currentCoroutineContext().ensureActive()
                    continue
                }
            }
            try {
                // If this caller is cancelled, the CancellationException reaches the catch below.
                // Waiters then see a cancelled deferred and retry with a new fetcher.
                val value = withContext(Dispatchers.Default) { fetch() }
                // If drop or clear removed this entry mid-flight, current waiters still get the
                // value, but later callers fetch again.
                created.value.complete(value)
                return value
            } catch (t: Throwable) {
                // Never keep a failed entry; waiters still receive the failure.
                entries.remove(fullKey, created)
                created.value.completeExceptionally(t)
                throw t
            }
        }
    }

    /** Removes every entry of [kind], in-flight ones included. */
    fun drop(kind: Kind) {
        // The size difference is approximate while other calls change the map.
        val before = entries.size
        entries.entries.removeIf { it.value.kind == kind }
        Log.d("Cache: dropped %d entries (%s)", before - entries.size, kind)
    }

    /** Completed entries expire by TTL; in-flight ones live until they complete or fail. */
    private fun Entry.isExpired(now: Long): Boolean =
        value.isCompleted && now - createdAt >= kind.ttlMs
}
