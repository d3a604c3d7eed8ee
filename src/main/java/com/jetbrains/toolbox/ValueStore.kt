/*
 * Base class for storing one JSON object per CacheRequest. Subclasses supply read and write. The
 * helpers here turn a Context into a request through provider() or run a read-modify-write cycle.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

abstract class ValueStore {
    abstract fun read(request: CacheRequest): ObjectNode?

    abstract fun write(request: CacheRequest, node: ObjectNode)

    fun readFrom(context: Context): ObjectNode? = read(context.provider())

    fun writeTo(context: Context, node: ObjectNode) = write(context.provider(), node)

    fun withEntry(request: CacheRequest, block: (ObjectNode) -> Unit) {
        // When nothing can be read, the block is skipped and nothing is written. Otherwise the
        // block edits the node in place, and that same node is written back.
        val node = read(request) ?: return
        block(node)
        write(request, node)
    }

    companion object {
        val reader: ValueReader = ValueReader
    }
}
