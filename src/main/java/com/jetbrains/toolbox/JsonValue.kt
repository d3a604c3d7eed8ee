package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import java.time.Instant

/** The JSON value of a plain [value]: text, a boolean, or an instant in the form [createObject] writes it. */
fun jsonValue(value: Any): JsonNode = when (value) {
    is Boolean -> BooleanNode.valueOf(value)
    is Instant -> TextNode.valueOf(formatInstant(value))
    else -> TextNode.valueOf(value.toString())
}

/** Puts [value] under [key]. */
fun ObjectNode.add(key: String, value: JsonNode) {
    replace(key, value)
}
