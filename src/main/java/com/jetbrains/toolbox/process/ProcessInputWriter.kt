/*
 * When invoked, writes a fixed byte array to the process's standard input and then closes that
 * stream.
 */
package com.jetbrains.toolbox.process

class ProcessInputWriter(private val process: Process, private val data: ByteArray) : () -> Unit {

    override fun invoke() {
        writeInput()
    }

    private fun writeInput() {
        process.outputStream.use {
            it.write(data)
            it.close()
        }
    }
}
