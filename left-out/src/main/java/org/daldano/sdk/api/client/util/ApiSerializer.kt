/*
 * Shares one lenient Json setup that omits default values when encoding and accepts unknown keys
 * and any enum casing when decoding.
 */
package org.daldano.sdk.api.client.util

import kotlinx.serialization.json.Json

object ApiSerializer {
	val json = Json {
		encodeDefaults = false
		ignoreUnknownKeys = true
		isLenient = true
		coerceInputValues = true
		decodeEnumsCaseInsensitive = true
	}
}
