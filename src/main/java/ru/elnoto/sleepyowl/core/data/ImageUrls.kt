/*
 * Turns an ImageRef into an image URL on the session's server. It maps the app's ImageKind to the
 * SDK ImageType, then passes the requested fill size, the quality and the ref's tag.
 */
package ru.elnoto.sleepyowl.core.data

import org.jellyfin.sdk.api.client.extensions.imageApi
import org.jellyfin.sdk.model.api.ImageType
import ru.elnoto.sleepyowl.core.data.model.ImageKind
import ru.elnoto.sleepyowl.core.data.model.ImageRef
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession

/** Builds server image URLs (poster / backdrop / thumb / logo). */
class ImageUrls(val session: JellyfinSession) {
    fun url(ref: ImageRef, fillWidth: Int, fillHeight: Int, quality: Int): String {
        // This when is an expression with no else branch, so it must cover every kind. A new
        // ImageKind value stops compilation here until it is mapped.
        val type = when (ref.kind) {
            ImageKind.Primary -> ImageType.PRIMARY
            ImageKind.Backdrop -> ImageType.BACKDROP
            ImageKind.Thumb -> ImageType.THUMB
            ImageKind.Logo -> ImageType.LOGO
        }
        return session.api.imageApi.getItemImageUrl(
            ref.itemId,
            type,
            quality = quality,
            fillWidth = fillWidth,
            fillHeight = fillHeight,
            tag = ref.tag,
        )
    }
}
