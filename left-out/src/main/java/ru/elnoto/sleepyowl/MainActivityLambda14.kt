/*
 * Holds one captured list used two ways by id. Id 0 treats it as a screen stack and replaces its
 * top with a details screen for a UUID. Any other id treats it as gradient colors and sets up a
 * diagonal behind-content gradient in a cache draw scope.
 */
package ru.elnoto.sleepyowl

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradient

import coil3.disk.`DiskLruCache$$ExternalSyntheticLambda0`

import java.util.UUID

import ru.elnoto.sleepyowl.ui.Screen

/** One-argument lambdas over a captured list; [id] selects the body. */
class MainActivityLambda14(
    @JvmField val dark: MutableList<Any?>,
    @JvmField val id: Byte,
) : Function1<Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        return when (id.toInt()) {
            0 -> {
                val uuid = p1 as UUID
                val list = dark
                // Replace the top screen with the details of the given item.
                list.removeAt(list.lastIndex)
                // The equals comparison keeps the same details screen from being stacked twice.
                // Example: [Home, Detail(x), Search] with x becomes [Home, Detail(x)].
                if (list.lastOrNull() != Screen.Detail(uuid)) {
                    list.add(Screen.Detail(uuid))
                }
                Unit
            }
            else -> {
                val drawWithCache = p1 as CacheDrawScope
                // Example: width 100 and height 50 give a gradient from (20, 0) to (80, 50).
                val start = Offset(drawWithCache.cacheParams.size.width * 0.2f, 0f)
                val end = Offset(
                    drawWithCache.cacheParams.size.width * 0.8f,
                    drawWithCache.cacheParams.size.height
                )
                val gradient = LinearGradient(start, end, dark as List<Color>)
                drawWithCache.onDrawBehind(`DiskLruCache$$ExternalSyntheticLambda0`(gradient, 10.toByte()))
            }
        }
    }
}
