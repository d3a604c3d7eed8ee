/*
 * Builds and reads Jackson JSON trees through one shared ObjectMapper. Builders turn Kotlin values
 * into object and array nodes. Lenient accessors fall back to defaults or to new empty nodes when
 * a value is missing or of the wrong kind, while the require accessors throw instead. Instants are
 * written and read as ISO text in the system default time zone. A string table, decoded once when
 * this file's top-level state is initialized, supplies the prefixes of the error messages.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.core.JsonGenerationException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json

/**
 * Helpers for building and reading JSON trees: node builders, accessors with defaults
 * and instant formatting.
 */

private val strings: Array<String> = decodeStrings()

/**
 * Every node built in this file comes from this one mapper.
 */
val factory = ObjectMapper()

/**
 * Decoding with this configuration skips JSON keys that the target type does not declare, instead
 * of failing on them.
 */
val config = Json { ignoreUnknownKeys = true }

// ===== String table =====

// Splits the encoded sources into length-prefixed chunks and decodes each one.
private fun decodeStrings(): Array<String> {
    // The table holds 27 entries, and every slot is expected to be filled by the loop below.
    val result = arrayOfNulls<String>(27)
    var index = 0
    var source = ""
    var length = source.length
    var chunkLength = 31
    var offset = -1
    var key = 20
    var secondSource = false
    // Each chunk's length is the char code that follows the previous chunk. When the first source
    // runs out, the loop switches once to the second source, with its own key and first chunk
    // length, and then stops.
    while (true) {
        offset++
        val chunk = source.substring(offset, offset + chunkLength)
        result[index++] = decode(key, unmask(chunk))
        offset += chunkLength
        if (offset < length) {
            chunkLength = source[offset].code
            continue
        }
        if (secondSource) {
            break
        }
        source = ""
        length = source.length
        chunkLength = 5
        offset = -1
        key = 14
        secondSource = true
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun unmask(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // A chunk of one char gets an extra xor on that char before the positional decoding.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4b).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every 7 chars, so indexes 0 and 7 both use 22 and index 8 uses 73. Each
        // char is then xored with key xor mask.
        val mask = when (i % 7) {
            0 -> 22
            1 -> 73
            2 -> 33
            3 -> 39
            4 -> 109
            5 -> 97
            else -> 75
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

// ===== JSON Node Builders =====

fun buildObject(block: ObjectNode.() -> Unit = {}): ObjectNode {
    return factory.createObjectNode().apply(block)
}

/**
 * Builds a JSON object from key/value pairs
 */
fun createObject(vararg pairs: Pair<String, Any>): ObjectNode {
    return factory.createObjectNode().apply {
        for ((key, value) in pairs) {
            // Strings, ints, longs and booleans keep their JSON types. An Instant becomes ISO
            // text, and a JsonNode is stored as given. Any other type throws
            // IllegalStateException.
            when (value) {
                is String -> this.put(key, value)
                is Int -> this.put(key, value)
                is Long -> this.put(key, value)
                is Boolean -> this.put(key, value)
                is Instant -> this.put(key, formatInstant(value))
                is List<*> -> {
                    // List items go through toJsonElement, so a list may hold only nulls, strings
                    // or object nodes. Any other item throws JsonGenerationException.
                    val items = value.map { toJsonElement(it) }
                    this.set<JsonNode>(key, toJsonArray(items))
                }
                is JsonNode -> this.replace(key, value)
                else -> error(strings[20] + value::class.simpleName)
            }
        }
    }
}

fun newObject(): ObjectNode = factory.createObjectNode()

// ===== Instant Formatting =====

fun formatInstant(instant: Instant): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.atZone(ZoneId.systemDefault()))

fun parseInstant(value: String): Instant {
    // Text without an offset is read in the system default zone, while text with an offset keeps
    // that offset. Output of formatInstant therefore parses back to the same instant.
    val temporal = DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneId.systemDefault()).parse(value)
    return Instant.from(temporal)
}

// ===== JSON Array Builders =====

fun toJsonArray(items: Iterable<JsonNode> = emptyList()): ArrayNode {
    val array = factory.createArrayNode()
    items.forEach(array::add)
    return array
}

fun jsonArrayOf(vararg items: JsonNode): ArrayNode {
    return factory.createArrayNode().apply {
        items.forEach(this::add)
    }
}

fun stringArray(vararg strings: String): ArrayNode {
    return factory.createArrayNode().apply {
        strings.map { toJsonElement(it) }.forEach(this::add)
    }
}

/**
 * Only null, object nodes and strings are accepted. Object nodes are returned as they are, not
 * copied.
 */
fun toJsonElement(value: Any?): JsonNode {
    return when (value) {
        null -> NullNode.instance
        is ObjectNode -> value
        is String -> TextNode.valueOf(value)
        else -> throw JsonGenerationException(strings[19] + value.javaClass + strings[9])
    }
}

// ===== Type-Safe Accessors (auto-unwrap) =====

fun JsonNode?.asObject(): ObjectNode = this as? ObjectNode ?: factory.createObjectNode()

/**
 * A null or non-array node yields a new array that is not attached to any parent, so writes to it
 * are not seen elsewhere.
 */
fun JsonNode?.asArray(): ArrayNode = this as? ArrayNode ?: factory.createArrayNode()

/**
 * The deep copy lets callers modify the result without changing the source tree.
 */
fun JsonNode?.toObject(): ObjectNode = this.asObject().deepCopy()

fun JsonNode?.optObject(): ObjectNode = this.asObject()

fun JsonNode?.optArray(): ArrayNode = this.asArray()

/**
 * Unlike optObject, a missing or non-object node throws IllegalStateException here.
 */
fun JsonNode?.requireObject(): ObjectNode = this as? ObjectNode ?: error("Expected a JSON object, got $this")

/**
 * Only textual nodes pass, so the number 5 throws rather than becoming "5".
 */
fun JsonNode?.requireText(): String = this?.takeIf { it.isTextual }?.textValue() ?: error("Expected a JSON string, got $this")

// ===== Value accessors =====

fun ObjectNode.hasKey(key: String): Boolean = this.has(key)

/**
 * A null reference returns the default, and any other node goes through Jackson's asBoolean with
 * that default.
 */
fun JsonNode?.optBoolean(defaultValue: Boolean = false): Boolean =
    this?.asBoolean(defaultValue) ?: defaultValue

fun JsonNode?.optInt(defaultValue: Int = 0): Int =
    optIntValue(this, defaultValue)

fun JsonNode?.optLong(defaultValue: Long = 0L): Long =
    this?.asLong(defaultValue) ?: defaultValue

fun JsonNode?.optLongFromInt(defaultValue: Int): Long =
    optLong(defaultValue.toLong())

fun JsonNode?.optString(defaultValue: String = ""): String =
    optStringValue(this, defaultValue)

fun optBooleanValue(node: JsonNode?, defaultValue: Boolean = false): Boolean =
    node?.asBoolean(defaultValue) ?: defaultValue

fun optStringValue(node: JsonNode?, defaultValue: String): String =
    node?.asText(defaultValue) ?: defaultValue

fun optIntValue(node: JsonNode?, defaultValue: Int = 0): Int =
    node?.asInt(defaultValue) ?: defaultValue

/**
 * Jackson reports size 0 for scalar nodes, so a number or a string also counts as empty here.
 */
fun JsonNode?.isEmpty(): Boolean =
    this == null || this.size() == 0

/**
 * Each key steps into an object field. A missing key or a non-object step gives null, and arrays
 * are not indexed. With {"a":{"b":1}}, the keys "a","b" give 1, while "a","b","c" gives null. With
 * no keys, root is returned.
 */
fun getByPath(root: JsonNode?, vararg keys: String): JsonNode? {
    var current: JsonNode? = root
    for (key in keys) {
        current = (current as? ObjectNode)?.get(key)
    }
    return current
}
