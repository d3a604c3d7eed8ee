package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

object ValueReader {
    fun readString(
        v: ObjectNode,
        k: String
    ): String? {
        val n: JsonNode = v.get(k) ?: return null
        return if (n.isNull || !n.isTextual) null else n.optString()
    }

    fun readBoolean(
        v: ObjectNode,
        k: String
    ): Boolean? {
        val n: JsonNode = v.get(k) ?: return null
        return if (n.isNull || !n.isBoolean) null else n.optBoolean()
    }

    fun hasKey(v: ObjectNode, k: String): Boolean =
        v.hasNonNull(k)
}
