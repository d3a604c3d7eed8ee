/*
 * Reads typed values from a JSON object. A missing key, an explicit JSON null, or a value of
 * another type all give null instead of an error.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

object ValueReader {
    fun readString(
        node: ObjectNode,
        key: String
    ): String? {
        val n: JsonNode = node.get(key) ?: return null
        // A number or boolean stored under the key yields null rather than being turned into text.
        return if (n.isNull || !n.isTextual) null else n.optString()
    }

    fun readBoolean(
        node: ObjectNode,
        key: String
    ): Boolean? {
        val n: JsonNode = node.get(key) ?: return null
        return if (n.isNull || !n.isBoolean) null else n.optBoolean()
    }

    /**
     * Returns true only when the key exists with a non-null value of any type.
     */
    fun hasKey(node: ObjectNode, key: String): Boolean =
        node.hasNonNull(key)
}
