/*
 * Asks the Jellyfin server for playback info about the session's item and returns the response
 * content, running with the SDK client it is invoked with. create stores that client in l0. The
 * first invokeSuspend builds a PlaybackInfoDto from the session's item, source, stream selection
 * and bit-rate cap, plus the captured user, start position, device profile and transcode flag, and
 * then calls getPostedPlaybackInfo. If that call suspends, label is already set, so the resumed
 * run takes the Response from the result it is given and unwraps the content.
 */
package ru.elnoto.sleepyowl.playback.core

import java.util.LinkedHashMap
import java.util.UUID

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Reflection

import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda1`

import org.jellyfin.sdk.api.client.Response
import org.jellyfin.sdk.api.okhttp.OkHttpClient
import org.jellyfin.sdk.api.operations.Api
import org.jellyfin.sdk.api.operations.MediaInfoApi
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.DeviceProfile
import org.jellyfin.sdk.model.api.MediaSourceInfo
import org.jellyfin.sdk.model.api.PlaybackInfoDto

import ru.elnoto.sleepyowl.core.jellyfin.SessionInfo
import ru.elnoto.sleepyowl.playback.api.StreamSelection

class LaunchEngineInfoLambda(
    private val session: PlaybackSession,
    private val user: SessionInfo,
    private val startMs: Long,
    private val profile: DeviceProfile,
    private val forceTranscode: Boolean,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<OkHttpClient, Continuation<Any?>, Any?> {
    var l0: OkHttpClient? = null
    private var label: Boolean = false

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val o1 = LaunchEngineInfoLambda(
            this.session,
            this.user,
            this.startMs,
            this.profile,
            this.forceTranscode,
            completion as Continuation<Any?>
        )
        // The client is kept here only until the request is built; invokeSuspend clears it before
        // the network call.
        o1.l0 = value as OkHttpClient?

        return o1 as Continuation<Unit>
    }

    override fun invoke(client: OkHttpClient, continuation: Continuation<Any?>): Any? {
        return (create(client, continuation) as LaunchEngineInfoLambda).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val client = this.l0
        val label = this.label
        val o1: Any?
        if (label) {
            if (!label) {
                `_UtilJvmKt$$ExternalSyntheticLambda1`.`m$1`("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            result.getOrThrow()
            o1 = result.getOrNull()
        } else {
            result.getOrThrow()
            client!!.javaClass
            // Reuse the cached MediaInfoApi instance of this client, creating it on first use
            val kclass = Reflection.getOrCreateKotlinClass(MediaInfoApi::class.java)
            val apiInstances: LinkedHashMap<Any?, Any?> = client.apiInstances
            var o2 = apiInstances[kclass]
            if (o2 == null) {
                o2 = MediaInfoApi(client)
                apiInstances[kclass] = o2
            }
            val api = o2 as Api as MediaInfoApi
            val item: BaseItemDto = this.session.item
            val id: UUID = item.id
            val userId: UUID = this.user.userId
            val maxBitrate: Int? = this.session.maxBitrate
            // If the session has no bit-rate cap, 400000000 is sent in its place, so the request
            // always carries a number.
            val i = maxBitrate ?: 400000000
            val integer: Int? = i
            // Start position in ticks (100 ns units)
            val l = this.startMs * 10000
            // For example, a startMs of 90000 becomes 900000000 ticks.
            val l1: Long? = l
            val selection: StreamSelection = this.session.selection
            val audioStreamIndex = selection.audioStreamIndex
            val subtitleStreamIndex = selection.subtitleStreamIndex
            val source: MediaSourceInfo = this.session.source
            val id1 = source.id
            // b and b1 both equal !forceTranscode, so forcing a transcode clears both flags; b2
            // fills the next four boolean slots with true, and b3 sets the last one to false.
            val z = !this.forceTranscode
            val b = z
            val b1 = z
            val b2 = true
            val b3 = false
            // Stream indices are passed unchanged from the session's selection, and the source id
            // ties the request to the session's current media source; the two null slots stay
            // unset.
            val dto: PlaybackInfoDto =
                PlaybackInfoDto(
                    userId,
                    integer,
                    l1,
                    audioStreamIndex,
                    subtitleStreamIndex,
                    null,
                    id1,
                    null,
                    this.profile,
                    b,
                    b1,
                    b2,
                    b2,
                    b2,
                    b2,
                    b3
                )
            // Clearing l0 before suspending means the suspended lambda holds no reference to the
            // client while the request is pending.
            this.l0 = null
            this.label = true
            o1 = api.getPostedPlaybackInfo(id, dto, this)
            val singletons = COROUTINE_SUSPENDED
            // When the call suspends, the marker goes straight back to the caller, and the
            // response arrives later through invokeSuspend with label set.
            if (o1 == singletons) {
                return singletons
            }
        }
        // Both paths end here, so the content of the Response, whether it came back immediately or
        // on resume, becomes the lambda's result.
        return (o1 as Response<*>).content
    }
}
