package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

abstract class ValueStore {
    abstract fun read(env: CacheRequest): ObjectNode?

    abstract fun write(env: CacheRequest, r: ObjectNode)

    fun readFrom(env: Context): ObjectNode? = read(env.provider())

    fun writeTo(env: Context, r: ObjectNode) = write(env.provider(), r)

    fun withEntry(env: CacheRequest, block: (ObjectNode) -> Unit) {
        val r = read(env) ?: return
        block(r)
        write(env, r)
    }

    companion object {
        val reader: ValueReader = ValueReader
    }
}
