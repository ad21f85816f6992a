/*
 * Stores each account's recent search queries in the "search" preference store, as one JSON string
 * array under a key built from the session's account id. entries decodes that value as a flow. add
 * rewrites it, putting the new query first.
 */
package ru.elnoto.sleepyowl.core.data

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import ru.elnoto.sleepyowl.core.common.PreferenceStores
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class SearchHistory(stores: PreferenceStores, private val session: JellyfinSession) {
    private val searchStore = stores.get("search")

    /** Per-account recent queries, newest first (max 8). */
    val entries: Flow<List<String>> get() {
        // The key is fixed when the getter runs, so a flow that is still collected after an
        // account switch keeps reading the earlier account's key.
        val key = recentKey()
        return searchStore.data.map { prefs -> prefs[key]?.let { parse(it) } ?: emptyList() }
    }

    suspend fun add(query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        val key = recentKey()
        searchStore.edit { prefs ->
            val current = prefs[key]?.let { parse(it) } ?: emptyList()
            // With history ["Foo","bar"], adding "foo" gives ["foo","bar"]: the old
            // case-insensitive duplicate is dropped, and the new spelling takes its place.
            val merged = listOf(q) + current.filterNot { it.equals(q, ignoreCase = true) }
            prefs[key] = JsonArray(merged.take(8).map { JsonPrimitive(it) }).toString()
        }
    }

    // Stored value is a JSON array of strings; anything unreadable counts as no history.
    private fun parse(raw: String): List<String> =
        runCatching {
            Json.decodeFromString<JsonElement>(raw).jsonArray.map { it.jsonPrimitive.content }
        }.getOrDefault(emptyList())

    private fun recentKey() =
        stringPreferencesKey("recent:${session.requireSession().accountId}")
}
