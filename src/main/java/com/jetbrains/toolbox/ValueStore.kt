package com.jetbrains.toolbox

import com.a.a.c.j.fR

abstract class ValueStore {
    abstract fun read(env: CacheRequest): fR?

    abstract fun write(env: CacheRequest, r: fR)

    fun readFrom(env: Context): fR? = read(env.provider())

    fun writeTo(env: Context, r: fR) = write(env.provider(), r)

    fun withEntry(env: CacheRequest, block: (fR) -> Unit) {
        val r = read(env) ?: return
        block(r)
        write(env, r)
    }

    companion object {
        val reader: ValueReader = ValueReader
    }
}
