/*
 * Builds the launcher's continue-watching payload and sends it whenever the signed-in account
 * changes or the cache is invalidated. run() turns those signals into calls to publish().
 * publish() loads up to ten items, converts each one to a JSON card with a title, subtitle,
 * progress, image and a launch intent, and hands the array to the launcher's provider. The
 * lastSent field is shared across calls and skips a send when the payload is unchanged.
 */
package ru.elnoto.sleepyowl

import android.content.Context
import android.content.Intent
import android.net.Uri

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.math.roundToInt

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

import org.json.JSONArray
import org.json.JSONObject

import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.data.ImageUrls
import ru.elnoto.sleepyowl.core.data.SessionCache
import ru.elnoto.sleepyowl.core.data.WatchRepository
import ru.elnoto.sleepyowl.core.data.model.ItemKind
import ru.elnoto.sleepyowl.core.data.model.ItemSummary
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession
import ru.elnoto.sleepyowl.ui.model.CardMapper.Companion.landscape
import ru.elnoto.sleepyowl.ui.model.CardMapper.Companion.remaining

/**
 * Publishes the user's unfinished items to the launcher's continue-watching row.
 *
 * The launcher's content provider takes a JSON array of cards through the `continue_watching` call.
 * A device without the launcher has no such provider, and nothing is sent there.
 *
 * A failed fetch must not wipe the row, so errors leave the last written value alone.
 */
class LauncherFeed(
    private val context: Context,
    private val session: JellyfinSession,
    private val cache: SessionCache,
    private val watch: WatchRepository,
    private val images: ImageUrls,
) {
    // last payload handed to the launcher; an identical one is not sent again
    private var lastSent: String? = null

    suspend fun run() {
        // Suspends until the stored session has been restored, so the first publish sees the real
        // account instead of a signed-out state.
        session.restored.first { it }
        delay(3_000)

        // republish on account switches and cache invalidations
        val changes = merge(
            session.session.map { it?.accountId }.distinctUntilChanged(),
            cache.invalidations,
        )
        // A burst of changes within 500 ms collapses into one publish, and collectLatest cancels a
        // publish that is still running when a newer change arrives.
        changes.debounce(500).collectLatest { publish() }
    }

    suspend fun publish() {
        // Without the provider there is nowhere to send the payload, so the fetch is skipped too.
        if (context.packageManager.resolveContentProvider(FEED_AUTHORITY, 0) == null) return
        val accountId = session.session.value?.accountId

        // signed out: an empty row is sent
        val items = if (accountId == null) {
            emptyList<ItemSummary>()
        } else {
            try {
                coroutineScope { watch.continueWatching() }.take(10)
            } catch (e: CancellationException) {
                // Cancellation from collectLatest is rethrown so the coroutine stops, and is not
                // logged as a fetch failure.
                throw e
            } catch (e: Exception) {
                Log.w(e, "Launcher feed: not updated")
                // Returning here leaves both the launcher row and lastSent as they were.
                return
            }
        }
        // Cards for the previous account are dropped; the account change has already queued a new
        // publish through run().
        if (session.session.value?.accountId != accountId) return // switched while the list loaded

        val payload = JSONArray(
            items.map { item ->
                val user = item.user
                val kind = item.kind
                val episode = kind == ItemKind.Episode
                JSONObject()
                    .put("id", item.id.hex())
                    .put(
                        "title",
                        if (episode && item.seriesName != null) {
                            val code = listOfNotNull(
                                item.seasonNumber?.let { "S$it" },
                                item.episodeNumber?.let { "E$it" },
                            ).joinToString(" ")
                            // For example, season 2 and episode 5 give "Series · S2 E5", and with
                            // neither number the title is just the series name.
                            if (code.isNotEmpty()) "${item.seriesName} · $code" else item.seriesName
                        } else {
                            item.name
                        },
                    )
                    .putOpt(
                        "subtitle",
                        when {
                            // Items with progress show the remaining time. Episodes without
                            // progress are labelled as the next episode, and other items get no
                            // subtitle.
                            user.progress != null -> remaining(item)
                            episode -> "следующая серия"
                            else -> null
                        },
                    )
                    .putOpt("progress", user.progress?.let { (it * 1000).roundToInt() / 1000.0 })
                    .putOpt(
                        "image",
                        landscape(item)?.let { ref ->
                            val url = images.url(ref, 326, 184, 90)
                            val local = session.routing.localUrl
                            val server = session.session.value?.serverUrl?.trimEnd('/')
                            if (local != null && server != null && url.startsWith(server)) {
                                local + url.removePrefix(server)
                            } else {
                                url
                            }
                        },
                    )
                    .put(
                        "intent",
                        Intent()
                            .setClassName(context.packageName, MainActivity::class.java.name)
                            .putExtra("item", item.id.hex())
                            .putExtra("play", true)
                            .apply {
                                if (episode && item.seriesId != null) {
                                    putExtra("series", item.seriesId!!.hex())
                                }
                                val position = user.positionMs
                                // A start position is added only when playback has already begun.
                                if (position > 0) putExtra("start", position)
                            }
                            .toUri(Intent.URI_INTENT_SCHEME),
                    )
            },
        ).toString()
        // Identical payloads are not resent. lastSent changes only after a successful call, so a
        // failed send is retried on the next change.
        if (payload == lastSent) return

        try {
            context.contentResolver.call(Uri.parse("content://$FEED_AUTHORITY"), FEED_METHOD, payload, null)
            lastSent = payload
            Log.i("Launcher feed: sent %d cards", items.size)
        } catch (e: IllegalArgumentException) {
            // A missing provider at call time is only logged at debug level.
            Log.d("Launcher feed: no shell (%s)", e.message)
        } catch (e: SecurityException) {
            Log.w(e, "Launcher feed: refused by the shell")
        }
    }

    companion object {
        const val FEED_AUTHORITY = "ru.elnoto.tvhome.feed"
        const val FEED_METHOD = "continue_watching"

        /**
         * Strips the dashes, so every UUID becomes 32 hex digits.
         */
        fun java.util.UUID.hex(): String = toString().replace("-", "")
    }
}
