package com.brinoza.ratelimit

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer para java.time.Instant
 * Converte Instant para String (ISO 8601) ao serializar
 * Converte String (ISO 8601) para Instant ao deserializar
 */
@Serializable
object InstantSerializer : KSerializer<Instant> {

    /**
     * Encoded as a plain string, so the field appears as text in the serialized output rather than
     * as a nested object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) {
        // Converte para String no formato ISO 8601
        encoder.encodeString(value.toString())
    }

    /**
     * Accepts the ISO-8601 form written by serialize; Instant.parse throws DateTimeParseException
     * on any other text.
     */
    override fun deserialize(decoder: Decoder): Instant {
        // Parse da String ISO 8601
        val isoString = decoder.decodeString()
        return Instant.parse(isoString)
    }
}
