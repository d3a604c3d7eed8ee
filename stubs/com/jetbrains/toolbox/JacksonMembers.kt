// Stand-ins for the obfuscated members of Jackson's tree model and mapper (`com.a.a.c.fN` JsonNode,
// `com.a.a.c.j.fR` ObjectNode, `com.a.a.c.j.fQ` ArrayNode, `com.a.a.c.dv` ObjectMapper, and its ObjectWriter).
// jackson-databind does the work; each function hands on to the real member named beside it.
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ObjectWriter
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.InputStream

// ===== JsonNode =====

fun JsonNode.a(key: String?) = get(key)
fun JsonNode.a(defaultValue: Boolean) = asBoolean(defaultValue)
fun JsonNode.a(defaultValue: Long) = asLong(defaultValue)
fun JsonNode.b(defaultValue: Int) = asInt(defaultValue)
fun JsonNode.c(defaultValue: String) = asText(defaultValue)
fun JsonNode.b() = size()
fun JsonNode.c() = isArray
fun JsonNode.d() = isObject
fun JsonNode.d(key: String?) = has(key)
fun JsonNode.e() = fieldNames()
fun JsonNode.e(key: String?) = hasNonNull(key)
fun JsonNode.k() = isNumber
fun JsonNode.l() = isTextual
fun JsonNode.m() = isBoolean
fun JsonNode.n() = isNull
fun JsonNode.o() = textValue()
fun JsonNode.p() = booleanValue()
fun JsonNode.t() = asText()
fun JsonNode.u() = intValue()

// ===== ObjectNode =====

fun ObjectNode.a(key: String?, value: String?) = put(key, value)
fun ObjectNode.a(key: String?, value: Boolean) = put(key, value)
fun ObjectNode.a(key: String?, value: Int) = put(key, value)
fun ObjectNode.a(key: String?, value: Long) = put(key, value)
fun ObjectNode.a(key: String?, value: JsonNode) = replace(key, value)
fun ObjectNode.c(key: String?, value: JsonNode) = set<JsonNode>(key, value)
fun ObjectNode.g(key: String?) = remove(key)
fun ObjectNode.w() = properties().iterator()
fun ObjectNode.B() = deepCopy()

// ===== ArrayNode =====

fun ArrayNode.a(value: JsonNode) = add(value)
fun ArrayNode.a(index: Int) = get(index)
fun ArrayNode.a(index: Int, value: JsonNode) = set(index, value)
fun ArrayNode.g(value: String?) = add(value)

// ===== ObjectMapper and its ObjectWriter =====

fun ObjectMapper.d() = createObjectNode()
fun ObjectMapper.e() = createArrayNode()
fun ObjectMapper.a(content: ByteArray) = readTree(content)
fun ObjectMapper.a(content: String) = readTree(content)
fun ObjectMapper.a(content: InputStream) = readTree(content)
fun ObjectMapper.f() = writer()
fun ObjectMapper.g() = writerWithDefaultPrettyPrinter()
fun ObjectWriter.a(value: Any?) = writeValueAsString(value)
