/*
 * Takes a line of text and does nothing with it.
 */
package com.jetbrains.toolbox.process

object StringNullCheckConsumer : (String) -> Unit {

    override fun invoke(line: String) {
    }
}
