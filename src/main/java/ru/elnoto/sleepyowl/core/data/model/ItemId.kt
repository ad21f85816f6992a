package ru.elnoto.sleepyowl.core.data.model

import java.util.UUID
import kotlinx.serialization.Serializable
import org.jellyfin.sdk.model.serializer.UUIDSerializer

/** Server item id; serialized as the UUID string. */
typealias ItemId = @Serializable(with = UUIDSerializer::class) UUID
