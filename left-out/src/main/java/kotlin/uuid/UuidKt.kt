/*
 * Gathers standalone helpers for several parts of the app: resolving an Android Context from a
 * Koin scope, byte and hex utilities, time formatting, per-client Jellyfin API accessors, and
 * kotlinx.serialization lookup by KType. The API getters share state through each client's
 * apiInstances map, so repeated calls on one client reuse one instance. Serializer lookup runs
 * from serializer into serializerByKTypeImpl, which checks four caches and then builds a
 * serializer. It builds one with serializerOrNull for plain types, or with
 * serializersForParameters and parametrizedSerializerOrNull for generic types. Type arguments are
 * resolved by recursing through the same path.
 */
package kotlin.uuid

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PARAMETRIZED_SERIALIZERS_CACHE
import kotlinx.serialization.PARAMETRIZED_SERIALIZERS_CACHE_NULLABLE
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.SERIALIZERS_CACHE
import kotlinx.serialization.SERIALIZERS_CACHE_NULLABLE
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BUILTIN_SERIALIZERS
import kotlinx.serialization.internal.HashMapSerializer
import kotlinx.serialization.internal.HashSetSerializer
import kotlinx.serialization.internal.LinkedHashMapSerializer
import kotlinx.serialization.internal.LinkedHashSetSerializer
import kotlinx.serialization.internal.MapEntrySerializer
import kotlinx.serialization.internal.PairSerializer
import kotlinx.serialization.internal.ReferenceArraySerializer
import kotlinx.serialization.internal.TripleSerializer
import kotlinx.serialization.internal.constructSerializerForGivenTypeArgs
import kotlinx.serialization.internal.kclass
import kotlinx.serialization.internal.serializerNotRegistered
import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.text.BYTE_TO_LOWER_CASE_HEX_DIGITS
import kotlin.time.Duration
import okio.internal.HEX_DIGIT_CHARS
import org.jellyfin.sdk.api.okhttp.OkHttpClient
import org.jellyfin.sdk.api.operations.AuthenticationApi
import org.jellyfin.sdk.api.operations.ImageApi
import org.jellyfin.sdk.api.operations.LibraryApi
import org.jellyfin.sdk.api.operations.SessionApi
import org.jellyfin.sdk.api.operations.ShowApi
import org.jellyfin.sdk.api.operations.SystemApi
import org.jellyfin.sdk.api.operations.UserApi
import org.jellyfin.sdk.api.operations.UserDataApi
import org.koin.android.error.MissingAndroidContextException
import org.koin.androidx.compose.koinViewModel
import org.koin.core.error.NoDefinitionFoundException
import org.koin.core.scope.Scope
import ru.elnoto.sleepyowl.core.data.model.ItemKind
import ru.elnoto.sleepyowl.core.data.model.LibraryView
import ru.elnoto.sleepyowl.core.data.model.MediaInfo
import ru.elnoto.sleepyowl.ui.components.AnchoredScrolling
import ru.elnoto.sleepyowl.ui.components.WideCard
import ru.elnoto.sleepyowl.ui.components.WideModel
import ru.elnoto.sleepyowl.ui.details.MediaLabels
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.Restore
import ru.elnoto.sleepyowl.ui.focus.remembered
import ru.elnoto.sleepyowl.ui.focus.rememberScreenFocus
import ru.elnoto.sleepyowl.ui.home.HomeState
import ru.elnoto.sleepyowl.ui.home.HomeViewModel
import ru.elnoto.sleepyowl.ui.theme.AppType

/**
 * Resolves the Context through the scope's get(); a missing Koin definition is rethrown as
 * MissingAndroidContextException so the failure names the absent Android context.
 */
fun androidContext(scope: Scope): Context =
        try {
            scope.get()
        } catch (e: NoDefinitionFoundException) {
            throw MissingAndroidContextException()
        }

/**
 * The order of the branches matters: a transform always wins, then null and CharSequence values
 * are appended as text, then a Char is appended as a character rather than through toString, and
 * anything else goes through toString.
 */
fun <T> appendElement(builder: StringBuilder, element: T, transform: ((T) -> CharSequence)?) {
    when {
        transform != null -> builder.append(transform(element))
        element == null || element is CharSequence -> builder.append(element as CharSequence?)
        element is Char -> builder.append(element)
        else -> builder.append(element.toString())
    }
}

/**
 * Compares byteCount bytes of a from aOffset with b from bOffset; nothing is bounds-checked, so a
 * range past either array throws, and a byteCount of zero or less returns true.
 */
fun arrayRangeEquals(aOffset: Int, bOffset: Int, byteCount: Int, a: ByteArray, b: ByteArray): Boolean {
    for (i in 0 until byteCount) {
        if (a[i + aOffset] != b[i + bOffset]) {
            return false
        }
    }
    return true
}

fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
    // OR-ing offset and byteCount is negative if either sign bit is set, so one test rejects both.
    // Writing size - offset < byteCount avoids overflow in offset + byteCount. For example, size
    // 10, offset 4 and byteCount 7 fails because 6 < 7.
    if ((offset or byteCount) < 0L || offset > size || size - offset < byteCount) {
        throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
    }
}

/**
 * Writes bytes startIndex until endIndex of value, with byte 0 the most significant, as 2 *
 * (endIndex - startIndex) ASCII hex bytes into dst from dstOffset. For example, startIndex 0 and
 * endIndex 4 visits reversedIndex 7 down to 4, which gives shifts 56, 48, 40 and 32 and writes 8
 * characters.
 */
fun formatBytesInto(value: Long, dst: ByteArray, dstOffset: Int, startIndex: Int, endIndex: Int) {
    var dstIndex = dstOffset
    // Bytes are taken from the most significant end, two lowercase hex digits each.
    for (reversedIndex in 7 - startIndex downTo 8 - endIndex) {
        val byte = ((value shr (reversedIndex shl 3)) and 0xFFL).toInt()
        val digits = BYTE_TO_LOWER_CASE_HEX_DIGITS[byte]
        // Each table entry packs two characters: the higher byte is the first digit and the low
        // byte is the second.
        dst[dstIndex++] = (digits shr 8).toByte()
        dst[dstIndex++] = digits.toByte()
    }
}

/**
 * Every getXxxApi below follows this pattern: the first call for a client constructs the API and
 * stores it under its class, later calls return that stored instance, and the cast restores the
 * concrete type.
 */
fun getAuthenticationApi(client: OkHttpClient): AuthenticationApi =
        client.apiInstances.getOrPut(AuthenticationApi::class) { AuthenticationApi(client) } as AuthenticationApi

fun getImageApi(client: OkHttpClient): ImageApi =
        client.apiInstances.getOrPut(ImageApi::class) { ImageApi(client) } as ImageApi

/**
 * Depends on the declaration order of the view type's enum: ordinal 0 yields movies, 1 yields
 * series, and any other value yields both, so reordering that enum changes the result.
 */
fun getItemKinds(view: LibraryView): Set<ItemKind> =
        when (view.type.ordinal) {
            0 -> setOf(ItemKind.Movie)
            1 -> setOf(ItemKind.Series)
            else -> setOf(ItemKind.Movie, ItemKind.Series)
        }

fun getLibraryApi(client: OkHttpClient): LibraryApi =
        client.apiInstances.getOrPut(LibraryApi::class) { LibraryApi(client) } as LibraryApi

/**
 * Reads eight bytes big-endian starting at index; masking with 0xFF stops sign extension, so a
 * byte -1 contributes 0xFF and not all ones. Requires index + 7 to be within bytes.
 */
fun getLongAt(bytes: ByteArray, index: Int): Long =
        ((bytes[index].toLong() and 0xFFL) shl 56) or
                ((bytes[index + 1].toLong() and 0xFFL) shl 48) or
                ((bytes[index + 2].toLong() and 0xFFL) shl 40) or
                ((bytes[index + 3].toLong() and 0xFFL) shl 32) or
                ((bytes[index + 4].toLong() and 0xFFL) shl 24) or
                ((bytes[index + 5].toLong() and 0xFFL) shl 16) or
                ((bytes[index + 6].toLong() and 0xFFL) shl 8) or
                (bytes[index + 7].toLong() and 0xFFL)

fun getSessionApi(client: OkHttpClient): SessionApi =
        client.apiInstances.getOrPut(SessionApi::class) { SessionApi(client) } as SessionApi

fun getShowApi(client: OkHttpClient): ShowApi =
        client.apiInstances.getOrPut(ShowApi::class) { ShowApi(client) } as ShowApi

fun getSystemApi(client: OkHttpClient): SystemApi =
        client.apiInstances.getOrPut(SystemApi::class) { SystemApi(client) } as SystemApi

fun getUserApi(client: OkHttpClient): UserApi =
        client.apiInstances.getOrPut(UserApi::class) { UserApi(client) } as UserApi

fun getUserDataApi(client: OkHttpClient): UserDataApi =
        client.apiInstances.getOrPut(UserDataApi::class) { UserDataApi(client) } as UserDataApi

// Hop-by-hop headers are not end-to-end.
fun isEndToEnd(fieldName: String?): Boolean =
        !"Connection".equals(fieldName, ignoreCase = true) &&
                !"Keep-Alive".equals(fieldName, ignoreCase = true) &&
                !"Proxy-Authenticate".equals(fieldName, ignoreCase = true) &&
                !"Proxy-Authorization".equals(fieldName, ignoreCase = true) &&
                !"TE".equals(fieldName, ignoreCase = true) &&
                !"Trailers".equals(fieldName, ignoreCase = true) &&
                !"Transfer-Encoding".equals(fieldName, ignoreCase = true) &&
                !"Upgrade".equals(fieldName, ignoreCase = true)

/**
 * Maps standard collection, map, pair and triple classes to built-in serializers, taking element
 * serializers in type-argument order. Interface types get concrete backings: List and Collection
 * use ArrayList, Set uses LinkedHashSet, and Map uses LinkedHashMap. serializers must have as many
 * entries as the chosen class uses.
 */
@Suppress("UNCHECKED_CAST")
fun parametrizedSerializerOrNull(
        rootClass: KClass<Any>,
        serializers: List<KSerializer<Any?>>,
        elementClassifierIfArray: () -> KClassifier?,
): KSerializer<out Any?>? {
    val serializer: KSerializer<out Any?>? = when (rootClass) {
        Collection::class, List::class, MutableList::class, ArrayList::class -> ArrayListSerializer(serializers[0])
        HashSet::class -> HashSetSerializer(serializers[0])
        Set::class, MutableSet::class, LinkedHashSet::class -> LinkedHashSetSerializer(serializers[0])
        HashMap::class -> HashMapSerializer(serializers[0], serializers[1])
        Map::class, MutableMap::class, LinkedHashMap::class -> LinkedHashMapSerializer(serializers[0], serializers[1])
        Map.Entry::class -> MapEntrySerializer(serializers[0], serializers[1])
        Pair::class -> PairSerializer(serializers[0], serializers[1])
        Triple::class -> TripleSerializer(serializers[0], serializers[1], serializers[2])
        else ->
                if (rootClass.java.isArray) {
                    // The element classifier is computed only for arrays, which is why the caller
                    // passes it as a lambda.
                    ReferenceArraySerializer(elementClassifierIfArray() as KClass<Any>, serializers[0])
                } else {
                    null
                }
    }
    // When nothing above matched, the class's own serializer is constructed with the argument
    // serializers, which may still give null.
    return serializer ?: rootClass.constructSerializerForGivenTypeArgs(*serializers.toTypedArray())
}

/**
 * Runs in strict mode, so a missing serializer for the type or for any type argument throws
 * instead of returning null.
 */
fun serializer(companion: Duration.Companion, type: KType): KSerializer<Any?> =
        serializerByKTypeImpl(companion, type, true) ?: type.kclass().serializerNotRegistered()

@Suppress("UNCHECKED_CAST")
fun serializerByKTypeImpl(
        companion: Duration.Companion,
        type: KType,
        failOnMissingTypeArgSerializer: Boolean,
): KSerializer<Any?>? {
    val rootClass = type.kclass()
    val isNullable = type.isMarkedNullable
    val typeArguments = ArrayList<KType>(type.arguments.size)
    for (projection in type.arguments) {
        // A star projection has a null type, which fails here with IllegalArgumentException.
        typeArguments.add(requireNotNull(projection.type) {
            "Star projections in type arguments are not allowed, but had ${projection.type}"
        })
    }

    // Caches are split by nullability and by whether the type has arguments. Parametrized caches
    // are keyed by class plus argument types and return a Result, and getOrNull turns a failed
    // result into a cache miss.
    val cachedSerializer: KSerializer<Any?>? = if (typeArguments.isEmpty()) {
        if (isNullable) {
            SERIALIZERS_CACHE_NULLABLE.get(rootClass) as KSerializer<Any?>?
        } else {
            SERIALIZERS_CACHE.get(rootClass) as KSerializer<Any?>?
        }
    } else {
        val result = if (isNullable) {
            PARAMETRIZED_SERIALIZERS_CACHE_NULLABLE.get(rootClass, typeArguments)
        } else {
            PARAMETRIZED_SERIALIZERS_CACHE.get(rootClass, typeArguments)
        }
        result.getOrNull() as KSerializer<Any?>?
    }
    if (cachedSerializer != null) {
        return cachedSerializer
    }

    // A non-generic type tries the class's serializer, then the built-in table. An interface with
    // neither falls back to PolymorphicSerializer.
    val serializer: KSerializer<out Any?>? = if (typeArguments.isEmpty()) {
        serializerOrNull(rootClass)
                ?: if (rootClass.java.isInterface) PolymorphicSerializer(rootClass) else null
    } else {
        // In lenient mode one unresolvable argument makes the whole lookup return null.
        val serializers = serializersForParameters(companion, typeArguments, failOnMissingTypeArgSerializer)
                ?: return null
        parametrizedSerializerOrNull(rootClass, serializers) { typeArguments[0].classifier }
                ?: if (rootClass.java.isInterface) PolymorphicSerializer(rootClass) else null
    }
    if (serializer == null) {
        return null
    }
    // A nullable type such as String? wraps the non-null serializer with nullable. The serializer
    // built here is returned without being stored in the caches.
    return if (isNullable) {
        (serializer as KSerializer<Any>).nullable
    } else {
        serializer as KSerializer<Any?>
    }
}

/**
 * The class's own serializer is tried first; the built-in table is used only when that is null.
 */
@Suppress("UNCHECKED_CAST")
fun serializerOrNull(rootClass: KClass<Any>): KSerializer<Any>? =
        rootClass.constructSerializerForGivenTypeArgs()
                ?: BUILTIN_SERIALIZERS[rootClass] as KSerializer<Any>?

fun serializersForParameters(
        companion: Duration.Companion,
        typeArguments: List<KType>,
        failOnMissingTypeArgSerializer: Boolean,
): ArrayList<KSerializer<Any?>>? {
    // Strict mode calls serializer, which throws on the first missing argument, while lenient mode
    // returns null. For Map<String, Foo> with no serializer for Foo, strict mode throws and
    // lenient mode returns null.
    val serializers = ArrayList<KSerializer<Any?>>(typeArguments.size)
    if (failOnMissingTypeArgSerializer) {
        for (type in typeArguments) {
            serializers.add(serializer(companion, type))
        }
    } else {
        for (type in typeArguments) {
            serializers.add(serializerByKTypeImpl(companion, type, false) ?: return null)
        }
    }
    return serializers
}

/**
 * Rounds half up: 59,499 ms gives 59 seconds and "0:59", while 59,500 ms gives 60 and "1:00".
 */
fun time(millis: Long): String {
    // Rounded to the nearest second; negative values count as zero.
    val totalSeconds = (millis.coerceAtLeast(0L) + 500L) / 1000L
    // From one hour upward it prints hours, then minutes and seconds padded to two digits:
    // 3,599,600 ms rounds to 3600 seconds and gives "1:00:00". Below that, minutes are unpadded.
    if (totalSeconds >= 3600L) {
        return String.format("%d:%02d:%02d", totalSeconds / 3600L, totalSeconds / 60L % 60L, totalSeconds % 60L)
    }
    return String.format("%d:%02d", totalSeconds / 60L, totalSeconds % 60L)
}

/**
 * Zero is returned directly because stripping every leading '0' from it would leave an empty
 * string.
 */
fun toHexString(value: Int): String {
    if (value == 0) {
        return "0"
    }
    // Eight digits from the most significant nibble; masking with 0xf keeps each nibble correct
    // even when shr sign-extends a negative value.
    val result = charArrayOf(
            HEX_DIGIT_CHARS[value shr 28 and 0xf],
            HEX_DIGIT_CHARS[value shr 24 and 0xf],
            HEX_DIGIT_CHARS[value shr 20 and 0xf],
            HEX_DIGIT_CHARS[value shr 16 and 0xf],
            HEX_DIGIT_CHARS[value shr 12 and 0xf],
            HEX_DIGIT_CHARS[value shr 8 and 0xf],
            HEX_DIGIT_CHARS[value shr 4 and 0xf],
            HEX_DIGIT_CHARS[value and 0xf],
    )
    // Leading zeros are dropped.
    var start = 0
    // For 4096 the digits are 00001000, and the loop skips four zeros to return "1000". Because
    // value is non-zero, at least one digit always remains.
    while (start < result.size && result[start] == '0') {
        start++
    }
    return result.concatToString(start, result.size)
}

/**
 * Never returns normally. The message quotes the character at index, so index must lie within
 * input or StringIndexOutOfBoundsException is thrown instead.
 */
fun uuidThrowUnexpectedCharacterException(index: Int, input: String, expected: String) {
    throw IllegalArgumentException("Expected $expected at index $index, but was '${input[index]}'")
}
