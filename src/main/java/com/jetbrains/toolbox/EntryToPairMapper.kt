package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode

internal object EntryToPairMapper : Function1<Map.Entry<String, JsonNode>, Pair<String, JsonNode>>{
    override fun invoke(p1: Map.Entry<String, JsonNode>): Pair<String, JsonNode> {
        return Pair(p1.key, p1.value)
    }
}
