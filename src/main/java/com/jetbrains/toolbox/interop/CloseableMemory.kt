package com.jetbrains.toolbox.interop

import com.sun.jna.Memory
import java.io.Closeable

class CloseableMemory(size: Long) : Memory(size), Closeable {
    override fun close() {
        dispose()
    }
}

// Copies the bytes into native memory followed by a terminating zero byte.
fun byteArrayPointer(data: ByteArray): CloseableMemory {
    val memory = CloseableMemory(data.size + 1L)
    memory.write(0, data, 0, data.size)
    memory.setByte(data.size.toLong(), 0)
    return memory
}

fun stringPointer(str: String): CloseableMemory {
    return byteArrayPointer(str.toByteArray())
}
