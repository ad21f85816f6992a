/*
 * Provides one internal KotlinLogging logger shared across this package.
 */
package org.daldano.sdk.api.okhttp

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

internal val logger: KLogger = KotlinLogging.logger {}
