package ru.elnoto.sleepyowl.core.jellyfin

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.util.UUID

/**
 * Wraps the session datastore: [sessionStore] holds the accounts list, the current-account
 * pointer and the device id, next to the legacy flat session fields.
 */
class AccountStore(
	private val sessionStore: DataStore<Preferences>,
) {
	internal companion object {
		val KEY_ACCOUNTS = stringPreferencesKey("accounts")
		val KEY_CURRENT = stringPreferencesKey("current_account")
		val KEY_DEVICE_ID = stringPreferencesKey("device_id")
		val LEGACY_URL = stringPreferencesKey("server_url")
		val LEGACY_TOKEN = stringPreferencesKey("access_token")
		val LEGACY_USER_ID = stringPreferencesKey("user_id")
		val LEGACY_USER_NAME = stringPreferencesKey("user_name")

		/**
		 * Reads the accounts JSON array from [preferences]; an account that fails to decode
		 * is skipped, a broken array yields an empty list.
		 */
		fun parse(preferences: Preferences): List<Account> {
			// No stored accounts key means an empty list.
			val rawList = preferences[KEY_ACCOUNTS] ?: return emptyList()
			val array = runCatching {
				Json.parseToJsonElement(rawList).jsonArray
			}.getOrNull() ?: return emptyList()
			return array.mapNotNull { runCatching { it.jsonObject.fromJson() }.getOrNull() }
		}

		/** One account as [update] writes it; a missing required key throws. */
		private fun JsonObject.fromJson(): Account = Account(
			serverId = getValue("serverId").jsonPrimitive.content,
			serverName = getValue("serverName").jsonPrimitive.content,
			serverUrl = getValue("serverUrl").jsonPrimitive.content,
			userId = UUID.fromString(getValue("userId").jsonPrimitive.content),
			userName = getValue("userName").jsonPrimitive.content,
			accessToken = getValue("token").jsonPrimitive.content,
			localUrl = get("localUrl")?.jsonPrimitive?.contentOrNull,
			lastUsedAt = getValue("lastUsedAt").jsonPrimitive.long,
		)
	}

	/** Returns the stored accounts together with the current account id and the device id. */
	internal suspend fun read(): Saved {
		val current = sessionStore.data.first()
		return Saved(
			accounts = parse(current),
			currentId = current[KEY_CURRENT],
			deviceId = current[KEY_DEVICE_ID],
		)
	}

	suspend fun setDeviceId(deviceId: String) {
		sessionStore.edit { prefs ->
			prefs[KEY_DEVICE_ID] = deviceId
		}
	}

	/** Reads the legacy flat session fields; `null` unless url, token and user id are all present. */
	internal suspend fun legacySession(): LegacySession? {
		val prefs = sessionStore.data.first()
		val url = prefs[LEGACY_URL] ?: return null
		val token = prefs[LEGACY_TOKEN] ?: return null
		val rawUserId = prefs[LEGACY_USER_ID] ?: return null
		// A user id that is not a valid UUID throws here instead of returning null, so a malformed
		// legacy id fails the caller.
		val userId = UUID.fromString(rawUserId)
		return LegacySession(
			url = url,
			token = token,
			userId = userId,
			userName = prefs[LEGACY_USER_NAME].orEmpty(),
		)
	}

	suspend fun dropLegacySession() {
		sessionStore.edit { prefs ->
			prefs.remove(LEGACY_URL)
			prefs.remove(LEGACY_TOKEN)
			prefs.remove(LEGACY_USER_ID)
			prefs.remove(LEGACY_USER_NAME)
		}
	}

	/** Applies [change] to the parsed accounts list and rewrites the store in a single transaction. */
	suspend fun update(
		currentId: String?,
		change: (List<Account>) -> List<Account>,
	): List<Account> {
		var updated: List<Account> = emptyList()
		sessionStore.edit { prefs ->
			val next = change(parse(prefs))
			// Captured inside the edit so the caller gets exactly the list that was written,
			// without reading the store again.
			updated = next
			prefs[KEY_ACCOUNTS] = JsonArray(
				next.map { account ->
					buildJsonObject {
						put("serverId", account.serverId)
						put("serverName", account.serverName)
						put("serverUrl", account.serverUrl)
						put("userId", account.userId.toString())
						put("userName", account.userName)
						put("token", account.accessToken)
						put("localUrl", account.localUrl)
						put("lastUsedAt", account.lastUsedAt)
					}
				},
			).toString()
			// The current-account pointer is rewritten on every update, and passing null clears
			// it, so callers must pass the existing id to keep it.
			if (currentId != null) {
				prefs[KEY_CURRENT] = currentId
			} else {
				prefs.remove(KEY_CURRENT)
			}
		}
		return updated
	}

	/**
	 * A view of the stored accounts, the current account's id and the device id.
	 */
	internal class Saved(
		val accounts: List<Account>,
		val currentId: String?,
		val deviceId: String?,
	)

	internal class LegacySession(
		val url: String,
		val token: String,
		val userId: UUID,
		val userName: String,
	)
}
