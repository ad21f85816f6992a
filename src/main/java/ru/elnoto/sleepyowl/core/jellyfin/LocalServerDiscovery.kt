package ru.elnoto.sleepyowl.core.jellyfin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.jellyfin.sdk.Jellyfin
import org.jellyfin.sdk.discovery.AddressCandidateHelper

/**
 * Local-network Jellyfin server discovery.
 */
class LocalServerDiscovery(private val jellyfin: Jellyfin) {
	/** One Jellyfin server read out of one discovery reply. */
	internal class Reply(
		val id: String?,
		val name: String?,
		val lanUrl: String?,
		val advertisedUrl: String?,
	)

	/**
	 * Broadcasts the SDK's discovery request and collects the replies until its timeout. The LAN
	 * address is the replying host with the advertised address's scheme and port; the advertised
	 * address itself may be a public one.
	 */
	internal suspend fun discover(): List<Reply> = withContext(Dispatchers.IO) {
		jellyfin.discovery.discoverLocalServers().toList().map { info ->
			// An https address is taken for a public one: the LAN address then uses plain http on
			// Jellyfin's default port.
			val advertised = info.address.toHttpUrlOrNull()?.takeIf { it.scheme == "http" }
			val host = info.endpointAddress
			Reply(
				id = info.id,
				name = info.name,
				lanUrl = when {
					host == null -> info.address
					advertised != null -> advertised.newBuilder().host(host).build().toString().trimEnd('/')
					else -> HttpUrl.Builder().scheme("http").host(host).port(AddressCandidateHelper.JF_HTTP_PORT).build().toString().trimEnd('/')
				},
				advertisedUrl = info.address,
			)
		}
	}
}
