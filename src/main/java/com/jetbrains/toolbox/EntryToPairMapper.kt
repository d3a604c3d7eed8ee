/*
 * Converts a map entry of field name and JSON node into a Pair holding the same key and value.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode

internal object EntryToPairMapper : Function1<Map.Entry<String, JsonNode>, Pair<String, JsonNode>>{
    override fun invoke(entry: Map.Entry<String, JsonNode>): Pair<String, JsonNode> {
        return Pair(entry.key, entry.value)
    }
}
