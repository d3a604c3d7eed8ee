package com.jetbrains.toolbox

import com.a.a.c.j.fR

abstract class ValueStore {
    abstract fun read(env: CacheRequest): fR?

    abstract fun write(env: CacheRequest, r: fR)

    fun readFrom(env: Environment): fR? = read(env.cacheRequest())

    fun writeTo(env: Environment, r: fR) = write(env.cacheRequest(), r)

    fun withEntry(env: CacheRequest, block: (fR) -> Unit) {
        val r = read(env) ?: return
        block(r)
        write(env, r)
    }

    companion object {
        val reader: ValueReader = ValueReader
    }
}
