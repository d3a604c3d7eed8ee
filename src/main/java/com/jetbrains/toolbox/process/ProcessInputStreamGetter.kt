package com.jetbrains.toolbox.process

import java.io.InputStream

object ProcessInputStreamGetter : (Process) -> InputStream {

    override fun invoke(p1: Process): InputStream {
        return p1.inputStream
    }
}
