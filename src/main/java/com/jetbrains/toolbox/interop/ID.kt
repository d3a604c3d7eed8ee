package com.jetbrains.toolbox.interop

import com.sun.jna.NativeLong

/**
 * A reference to an Objective-C object (`id`), as the runtime hands it out.
 */
class ID(peer: Long = 0) : NativeLong(peer) {
    override fun toByte(): Byte = toLong().toByte()

    override fun toShort(): Short = toLong().toShort()
}
