/*
 * Holds one JellyfinOptions and turns it into configured OkHttpClient instances through createApi,
 * with a DiscoveryService bound to this instance built on first access to discovery.
 */
package org.daldano.sdk

import org.daldano.sdk.api.client.HttpClientOptions
import org.daldano.sdk.api.okhttp.OkHttpClient
import org.daldano.sdk.discovery.DiscoveryService
import org.daldano.sdk.model.ClientInfo
import org.daldano.sdk.model.DeviceInfo
import org.daldano.sdk.model.ServerVersion

class Jellyfin(
	val options: JellyfinOptions,
) {
	/**
	 * Discovery service to locate servers on the network.
	 */
	val discovery by lazy { DiscoveryService(this) }

	fun createApi(
		baseUrl: String? = null,
		accessToken: String? = null,
		clientInfo: ClientInfo = options.clientInfo,
		deviceInfo: DeviceInfo? = options.deviceInfo,
		clientOptions: HttpClientOptions = HttpClientOptions(),
	): OkHttpClient {
		// The per-call deviceInfo wins over options.deviceInfo; if both are null this throws
		// IllegalArgumentException before any client is created.
		val deviceInfo = requireNotNull(deviceInfo) { "DeviceInfo needs to be set when calling createApi() or by providing it when constructing the Jellyfin instance" }
		// The same clientOptions both configure the client made by the factory and are stored on
		// the returned OkHttpClient.
		return OkHttpClient(
			apiClient = options.apiClientFactory.createClient(clientOptions),
			baseUrl = baseUrl,
			accessToken = accessToken,
			clientInfo = clientInfo,
			deviceInfo = deviceInfo,
			httpClientOptions = clientOptions,
			socketConnectionFactory = options.socketConnectionFactory,
		)
	}

	companion object {
		/**
		 * The minimum supported version of the Jellyfin server.
		 */
		val minimumVersion = ServerVersion(12, 0, 0, 0)

		/**
		 * The Jellyfin API version of the SDK.
		 */
		val apiVersion = ServerVersion.fromString("12.2.0")!!
	}
}
