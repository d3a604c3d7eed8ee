package com.jetbrains.toolbox

import com.a.a.c.fN

internal object EntryToPairMapper : Function1<Map.Entry<String, fN>, Pair<String, fN>>{
    override fun invoke(p1: Map.Entry<String, fN>): Pair<String, fN> {
        return Pair(p1.key, p1.value)
    }
}
