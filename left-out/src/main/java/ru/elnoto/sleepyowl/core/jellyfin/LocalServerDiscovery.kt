package ru.elnoto.sleepyowl.core.jellyfin

/**
 * Local-network Jellyfin server discovery.
 */
class LocalServerDiscovery {
	/** One Jellyfin server read out of one discovery reply. */
	internal class Reply(
		val id: String?,
		val name: String?,
		val lanUrl: String?,
		val advertisedUrl: String?,
	)
}
