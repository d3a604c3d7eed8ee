// Stand-ins for the obfuscated members of kotlinx.serialization classes (`b.b` Decoder, CompositeDecoder, Encoder,
// CompositeEncoder; `b.b.c` Json, JsonElement, JsonObject), in the 0.20 call forms the code uses.
// kotlinx-serialization-core and -json do the work.
@file:OptIn(ExperimentalSerializationApi::class)

package com.jetbrains.toolbox

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

fun Decoder.a(descriptor: SerialDescriptor): CompositeDecoder = beginStructure(descriptor)

fun CompositeDecoder.c(): Boolean = decodeSequentially()
fun CompositeDecoder.b(descriptor: SerialDescriptor): Int = decodeElementIndex(descriptor)
fun CompositeDecoder.i(descriptor: SerialDescriptor, index: Int): String = decodeStringElement(descriptor, index)
fun CompositeDecoder.a(descriptor: SerialDescriptor) = endStructure(descriptor)

fun Encoder.a(descriptor: SerialDescriptor): CompositeEncoder = beginStructure(descriptor)

fun CompositeEncoder.a(descriptor: SerialDescriptor) = endStructure(descriptor)

/** `parse`, `stringify` and `parseJson`. */
fun <T> Json.a(deserializer: DeserializationStrategy<T>, string: String): T = decodeFromString(deserializer, string)
fun <T> Json.a(serializer: SerializationStrategy<T>, value: T): String = encodeToString(serializer, value)
fun Json.a(string: String): JsonElement = parseToJsonElement(string)

/** `jsonObject`. */
fun JsonElement.b(): JsonObject = jsonObject

/** `content`: the map itself. */
fun JsonObject.e(): Map<String, JsonElement> = this
